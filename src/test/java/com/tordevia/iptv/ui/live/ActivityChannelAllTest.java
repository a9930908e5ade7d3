/*
 * Tests ActivityChannelAll, the grid of all live channels. A normal click plays a channel. Started
 * in favourite mode with a slot position, a click instead saves the channel into that slot and
 * finishes. A long press adds or removes a favourite, and the menu key adds one after
 * confirmation. An empty or broken server reply leaves an empty grid. The static helpers grid()
 * and stored() are also used by the other channel tests.
 */
package com.tordevia.iptv.ui.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;

import com.tordevia.Screens;
import com.tordevia.core.db.DbHelper;
import com.tordevia.iptv.po.POLive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityChannelAllTest {

	@Before
	public void start() {
		ContentServer.start();
	}

	/**
	 * Settles for 800 ms so that the channel list has loaded, then returns the grid that the
	 * activity uses as android.R.id.list.
	 */
	static GridView grid(Activity activity) {
		Screens.settle(800);
		return (GridView) activity.findViewById(android.R.id.list);
	}

	/**
	 * Lists the favourites as "position:vid" strings in position order, so whole states can be
	 * compared in one assertion.
	 */
	static List<String> stored() {
		List<String> out = new ArrayList<String>();
		for (POLive live : new DbHelper<POLive>().queryForAllOrderby(POLive.class, "position"))
			out.add(live.position + ":" + live.vid);
		return out;
	}

	/**
	 * Calls the listener directly with the child view at that index, which assumes that the first
	 * visible child is item 0.
	 */
	private static void longPress(GridView grid, int position) {
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
	}

	/**
	 * The qualifiers give a 960x540 dp screen at xhdpi, on which the grid shows six columns and
	 * each cell fills its column width.
	 */
	@Test
	@Config(qualifiers = "w960dp-h540dp-xhdpi")
	public void cellsTakeTheirColumnsOnADenseScreen() {
		GridView grid = grid(Robolectric.buildActivity(ActivityChannelAll.class).setup().get());
		assertEquals(grid.getColumnWidth(), grid.getChildAt(0).getWidth());
		assertEquals(6, grid.getNumColumns());
	}

	@Test
	public void gridPlaysChannelsAndFavouriteModeReplacesTheSlot() {
		ActivityChannelAll all = Robolectric.buildActivity(ActivityChannelAll.class).setup().get();
		GridView grid = grid(all);
		// Ten channels are loaded, and item 5 plays the Hunan stream with category "all", while
		// the grid stays open.
		assertEquals(10, grid.getCount());
		assertTrue(Screens.texts(all).containsAll(Arrays.asList("CCTV1综合", "湖南卫视", "北京卫视")));
		grid.performItemClick(grid.getChildAt(5), 5, 0);
		Intent play = shadowOf(all).getNextStartedActivity();
		FragmentLiveTest.assertPlays(play, "http://live.stream.example/live/hunan.m3u8", "all");
		assertEquals("湖南卫视", play.getStringExtra("displayName"));
		assertFalse(all.isFinishing());

		FragmentLiveTest.favourite("cctv5", 1);
		FragmentLiveTest.favourite("cctv6", 2);
		// With "from" set to "favorite" and a slot position, a click saves the channel into that
		// slot instead of playing it.
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), ActivityChannelAll.class)
				.putExtra("from", "favorite").putExtra("position", 2);
		ActivityChannelAll picker = Robolectric.buildActivity(ActivityChannelAll.class, pick).setup().get();
		grid = grid(picker);
		grid.performItemClick(grid.getChildAt(7), 7, 0);
		assertTrue(picker.isFinishing());
		assertNull(shadowOf(picker).getNextStartedActivity());
		// Item 7 (jiangsu) replaces cctv6 in slot 2, slot 1 is left alone, and no player is
		// started.
		assertEquals(Arrays.asList("1:cctv5", "2:jiangsu"), stored());
	}

	@Test
	public void longPressTogglesAFavouriteOnTheFirstFreeSlotAndMenuKeyAsksFirst() {
		FragmentLiveTest.favourite("cctv5", 0);
		FragmentLiveTest.favourite("cctv6", 2);
		ActivityChannelAll all = Robolectric.buildActivity(ActivityChannelAll.class).setup().get();
		GridView grid = grid(all);
		// With slots 0 and 2 taken, item 0 (cctv1) goes to slot 1, the first free one; item 6
		// (zhejiang) then goes to slot 3, because slots 0, 1 and 2 are all taken by then.
		longPress(grid, 0);
		longPress(grid, 6);
		assertEquals(Arrays.asList("0:cctv5", "1:cctv1", "2:cctv6", "3:zhejiang"), stored());
		// A second long press on a channel that is already stored removes it, which frees slot 1
		// again.
		longPress(grid, 0);
		assertEquals(Arrays.asList("0:cctv5", "2:cctv6", "3:zhejiang"), stored());

		grid.setSelection(7);
		// Both the down and up events are sent; the dialog asks before anything is stored, so the
		// count stays at 3 until the button is clicked.
		all.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		all.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(3, stored().size());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming stores the selected item 7 (jiangsu) in slot 1, the lowest free slot.
		assertEquals(Arrays.asList("0:cctv5", "1:jiangsu", "2:cctv6", "3:zhejiang"), stored());
	}

	@Test
	public void emptyOrBrokenReplyLeavesAnEmptyGrid() throws Exception {
		try {
			// One reply is empty and the other is JSON cut off partway; both must give zero items
			// and show the empty-state text.
			for (String reply : new String[] { "", "{\"list\":" }) {
				ContentServer.put("/tvlive.php", reply.getBytes("UTF-8"));
				ActivityChannelAll all = Robolectric.buildActivity(ActivityChannelAll.class).setup().get();
				assertEquals(0, grid(all).getCount());
				assertTrue(Screens.texts(all).contains("暂无数据"));
			}
		} finally {
			// The route is removed in finally so that later tests get the normal channel list.
			ContentServer.remove("/tvlive.php");
		}
	}
}
