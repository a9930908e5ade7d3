/*
 * Drives VideoDetailActivity against the local ContentServer. One test walks a movie's detail
 * screen (name, summary, cover, recommendations, play button, summary dialog, recommendation
 * click) and then a show's episode button. The other opens an id the server does not know. Every
 * screen comes from open(), which starts the server, passes the "category" and "vid" extras and
 * lets the replies land before any view is read.
 */
package com.tordevia.iptv.ui.movie;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.Screens;
import com.tordevia.iptv.ui.player.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {

	/**
	 * The server must be running before setup(), because creating the activity sends its requests;
	 * the 800 ms settle then lets their replies fill the views.
	 */
	private static VideoDetailActivity open(String category, String vid) {
		ContentServer.start();
		Intent intent = new Intent().putExtra("category", category).putExtra("vid", vid);
		VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
		Screens.settle(800);
		return detail;
	}

	@Test
	public void movieDetailPlaysShowsSummaryAndOpensRecommendation() {
		VideoDetailActivity movie = open("movie", "m1001");
		assertEquals("长城", ((TextView) movie.findViewById(R.id.name)).getText().toString());
		// The expected summary is built from the app's detail_summary format with genre, cast and
		// plot. The test therefore follows the resource's wording instead of hard-coding it.
		String summary = movie.getString(R.string.detail_summary, "动作", "张三 / 李四", "守城将士抵御来敌的故事。");
		assertEquals(summary, ((TextView) movie.findViewById(R.id.desc)).getText().toString());
		assertNotNull(((ImageView) movie.findViewById(R.id.cover)).getDrawable());
		AbsListView recommend = (AbsListView) movie.findViewById(android.R.id.list);
		assertEquals(asList("海上明月", "山路", "星际归途"), Screens.texts(recommend));
		// A movie hides the episode button; the show opened below hides the play button instead.
		assertFalse(movie.findViewById(R.id.episode).isShown());

		movie.findViewById(R.id.play).performClick();
		// getNextStartedActivity consumes the recorded intent, so each later call returns the next
		// activity started after it.
		Intent play = shadowOf(movie).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://tv1.media.example/vod/m1001.m3u8", play.getDataString());
		assertEquals("movie", play.getStringExtra("category"));
		assertEquals("长城", play.getStringExtra("displayName"));

		movie.findViewById(R.id.desc_detail).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(summary, ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		dialog.dismiss();

		// Position 1 is the second recommendation, which the test expects to carry vid m1003.
		// Opening it must also finish the current detail screen.
		recommend.performItemClick(recommend.getChildAt(1), 1, 0);
		Intent next = shadowOf(movie).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("m1003", next.getStringExtra("vid"));
		assertEquals("movie", next.getStringExtra("category"));
		assertTrue(movie.isFinishing());

		// A second screen is opened in the same test; open() starts the server again before
		// building it.
		VideoDetailActivity show = open("show", "s2001");
		assertFalse(show.findViewById(R.id.play).isShown());
		show.findViewById(R.id.episode).performClick();
		Intent episodes = shadowOf(show).getNextStartedActivity();
		assertEquals(VideoEpisodeActivity.class.getName(), episodes.getComponent().getClassName());
		assertEquals("show", episodes.getStringExtra("category"));
		assertEquals("大宅门", episodes.getStringExtra("cname"));
		assertEquals("s2001", episodes.getStringExtra("vid"));
	}

	@Test
	public void unknownVidShowsNetworkToastAndNoDetail() {
		VideoDetailActivity detail = open("movie", "m9999");
		// An unknown vid must show the checknetwork toast, leave the main views hidden and leave
		// the recommendation list empty.
		assertEquals(detail.getString(R.string.checknetwork), ShadowToast.getTextOfLatestToast());
		for (int id : new int[] { R.id.name, R.id.play, R.id.episode, R.id.desc_detail })
			assertFalse(detail.findViewById(id).isShown());
		assertEquals(0, ((AbsListView) detail.findViewById(android.R.id.list)).getCount());
	}
}
