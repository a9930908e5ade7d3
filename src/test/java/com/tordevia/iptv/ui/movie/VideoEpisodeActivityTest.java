/*
 * Tests VideoEpisodeActivity, which pages a show's episodes ten at a time and mirrors the pager in
 * a RadioGroup of tabs. It selects the page and row of the episode stored under "show_vid_<vid>"
 * and starts VideoActivity for a clicked episode. open() keeps the controller, pager and tab group
 * in fields so the helpers and later lifecycle calls act on the latest screen. A second open() in
 * the same test replaces all three fields.
 */
package com.tordevia.iptv.ui.movie;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.callador.tv.R;
import com.tordevia.Screens;
import com.tordevia.core.preference.PreferenceUtils;
import com.tordevia.iptv.ui.player.VideoActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class VideoEpisodeActivityTest {

	/**
	 * The controller is kept so the test can run pause, stop, restart, start and resume on the
	 * same activity.
	 */
	private ActivityController<VideoEpisodeActivity> mController;
	private ViewPager mPager;
	private RadioGroup mTabs;

	private VideoEpisodeActivity open(String vid, String cname) {
		ContentServer.start();
		Intent intent = new Intent().putExtra("category", "show").putExtra("vid", vid).putExtra("cname", cname);
		mController = Robolectric.buildActivity(VideoEpisodeActivity.class, intent).setup();
		Screens.settle(800);
		mPager = (ViewPager) mController.get().findViewById(R.id.pager);
		mTabs = (RadioGroup) mController.get().findViewById(R.id.main_radio);
		return mController.get();
	}

	private List<String> tabs() {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < mTabs.getChildCount(); i++)
			labels.add(((RadioButton) mTabs.getChildAt(i)).getText().toString().replace('\t', ' '));
		return labels;
	}

	// the grid of the page the pager shows
	private AbsListView page() {
		// FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<item id>".
		// Looking up the current item finds the fragment the pager shows.
		String tag = "android:switcher:" + R.id.pager + ":" + mPager.getCurrentItem();
		return ((VideoEpisodeActivity.FragmentEpisode) mController.get().getSupportFragmentManager().findFragmentByTag(tag)).mListView;
	}

	private void assertPageTabRow(int page, int row) {
		assertEquals(page, mPager.getCurrentItem());
		assertTrue(((RadioButton) mTabs.getChildAt(page)).isChecked());
		// The row is the selected position inside that page's grid, counted from 0.
		assertEquals(row, page().getSelectedItemPosition());
	}

	@Test
	public void tabsOfTenFollowThePagerResumeLastEpisodeAndPlayOne() throws Exception {
		// Episode 22 is stored before opening. With ten per page it lies on page index 2, which
		// holds 21 to 23, at row 1 (22 − 21).
		PreferenceUtils.putIntProcess("show_vid_s2001", 22);
		VideoEpisodeActivity activity = open("s2001", "大宅门");
		// 23 episodes make three tabs, and the last tab is cut short at 23.
		assertEquals(asList("1 - 10", "11 - 20", "21 - 23"), tabs());
		assertPageTabRow(2, 1);
		assertEquals(asList("21", "22", "23"), Screens.texts(page()));

		// This click checks tab-to-pager movement; setCurrentItem below checks pager-to-tab.
		mTabs.getChildAt(0).performClick();
		Screens.settle(300);
		assertEquals(0, mPager.getCurrentItem());
		mPager.setCurrentItem(1);
		assertTrue(((RadioButton) mTabs.getChildAt(1)).isChecked());

		// the player stores the episode it played; back on this screen its page and row are selected
		PreferenceUtils.putIntProcess("show_vid_s2001", 5);
		// A full leave-and-return cycle makes the screen reread the stored episode. Episode 5 maps
		// to page 0, row 4.
		mController.pause().stop().restart().start().resume();
		Screens.settle(800);
		assertEquals(3, mTabs.getChildCount());
		assertPageTabRow(0, 4);

		// Row 4 of page 0 is episode 5. The play intent must carry index 5, the stream path ending
		// in 5.m3u8 and all 23 episodes as a JSON array.
		page().performItemClick(page().getChildAt(4), 4, 0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://tv1.media.example/vod/s2001/5.m3u8", play.getDataString());
		assertEquals(5, play.getIntExtra("episodeIndex", 0));
		assertEquals("show", play.getStringExtra("type"));
		assertEquals("show", play.getStringExtra("category"));
		assertEquals("s2001", play.getStringExtra("vid"));
		assertEquals("大宅门", play.getStringExtra("displayName"));
		assertEquals(23, new JSONArray(play.getStringExtra("json")).length());
	}

	@Test
	public void pagingArithmeticOfTheTabs() {
		// Stored episode 99 exceeds the 8 episodes of s2002, and the selection is expected to fall
		// back to page 0, row 0.
		PreferenceUtils.putIntProcess("show_vid_s2002", 99);
		open("s2002", "城市之光");
		assertEquals(asList("1 - 8"), tabs());
		assertEquals(1, mPager.getAdapter().getCount());
		assertPageTabRow(0, 0);

		// 12 episodes give two tabs, and the second page holds only 11 and 12.
		open("s2003", "少年包公");
		assertEquals(asList("1 - 10", "11 - 12"), tabs());
		assertEquals(2, mPager.getAdapter().getCount());
		mTabs.getChildAt(1).performClick();
		Screens.settle(300);
		assertEquals(asList("11", "12"), Screens.texts(page()));
	}
}
