/*
 * Runs the player scenarios against VitamioVideoActivity with VideoActivityTest's static helpers.
 * It adds this player's own behavior: back saves the position and kills the process, buffering
 * text reports progress while a held stream arrives, and the menu cycles layout modes and cache
 * sizes and stores the chosen size. Every test starts ContentServer and reads the default
 * SharedPreferences, like the other player tests.
 */
package com.tordevia.iptv.ui.player.vitamio;

import static com.tordevia.iptv.ui.player.VideoActivityTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.callador.tv.R;
import com.tordevia.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class VitamioVideoActivityTest {
	/**
	 * The 120 s length gives the "02:00" total and the 120000 ms idle that reaches the end.
	 */
	static final String MOVIE = "http://tv1.media.example/vod/m1002.m3u8"; // 120 s
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		server.ContentServer.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static VitamioVideoActivity open(Intent intent) {
		return play(VitamioVideoActivity.class, intent).get();
	}

	@Test
	public void opensSeeksSavesOnBackResumesAndFinishesAtTheEnd() {
		// Without a data Uri, the activity finishes during create.
		assertTrue(Robolectric.buildActivity(VitamioVideoActivity.class, new Intent()).create().get().isFinishing());
		VitamioVideoActivity a = open(intent(MOVIE, "movie", "海上明月"));
		showsAndStepsTwice(a, "海上明月", "02:00");
		// After 3 s the 00:20 target has been applied. Back saves 20 under ".last" and kills the
		// app's own process, which ShadowProcess records.
		idle(3000);
		a.onBackPressed();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(20, prefs.getInt(MOVIE + ".last", 0));

		VitamioVideoActivity b = open(intent(MOVIE, "movie", "海上明月"));
		// The key-up of DPAD_UP shows the controls; after the looper runs, the current time reads
		// the resumed 00:20.
		key(b, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
		ShadowLooper.idleMainLooper();
		assertEquals("00:20", text(b, R.id.mediacontroller_time_current));

		VitamioVideoActivity c = open(intent(MOVIE, "movie", "海上明月").putExtra("fromStart", true));
		// Idling the full 120 s with fromStart set plays to the end and finishes the screen.
		idle(120000);
		assertTrue(c.isFinishing());
	}

	@Test
	public void showPlaysTheNextEpisodeAndTheSidePanelPick() {
		VitamioVideoActivity a = open(intent("http://tv1.media.example/vod/s2002/1.m3u8", "show", "城市之光")
				.putExtra("category", "show").putExtra("vid", "s2002").putExtra("episodeIndex", 1));
		// When episode 1 ends, the next episode is stored under "show_vid_s2002" in the default
		// preferences. The activity's own Intent data is replaced by episode 2's url.
		idle(40000);
		Screens.settle(500);
		assertEquals("城市之光\t第2集", text(a, R.id.mediacontroller_file_name));
		assertEquals(2, prefs.getInt("show_vid_s2002", 0));
		assertEquals("http://tv1.media.example/vod/s2002/2.m3u8", a.getIntent().getDataString());
		// the next episode, left after a while, resumes there
		idle(3000);
		int at = a.mVideoView.getCurrentPosition();
		// Back after 3 s of episode 2 saves that position under episode 2's url.
		a.onBackPressed();
		assertTrue(at >= 3);
		assertEquals(at, prefs.getInt("http://tv1.media.example/vod/s2002/2.m3u8.last", 0));

		// The side panel opens with row 1 selected, which is episode 2 counted from 0. Clicking
		// row 4 plays episode 5 and stores 5.
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
		idle(400);
		Screens.settle(300);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		assertEquals(1, list.getSelectedItemPosition());
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
		Screens.settle(500);
		assertEquals("城市之光\t第5集", text(a, R.id.mediacontroller_file_name));
		assertEquals(5, prefs.getInt("show_vid_s2002", 0));
		assertTrue(a.mVideoView.isPlaying());
	}

	@Test
	public void showsTheBufferingUntilTheHeldStreamArrives() {
		// The reply is 100000 bytes and is held after 40000 of them, matching the 40% the
		// buffering text must show until release().
		server.ContentServer.put("/vod/held.mp4", new byte[100000]);
		server.ContentServer.hold("/vod/held.mp4", 40000);
		try {
			VitamioVideoActivity a = open(intent("http://tv1.media.example/vod/held.mp4", "movie", "x"));
			assertTrue(a.findViewById(R.id.video_loading).isShown());
			assertTrue(text(a, R.id.video_loading_text).matches("正在缓冲 40% , \\d+ Kb/s"));
			server.ContentServer.release();
			Screens.settle(500);
			assertFalse(a.findViewById(R.id.video_loading).isShown());
			assertTrue(a.mVideoView.isPlaying());
		} finally {
			// Release and remove run even when an assertion fails, so the path is not left held.
			server.ContentServer.release();
			server.ContentServer.remove("/vod/held.mp4");
		}
	}

	@Test
	public void leavingJustAfterTheControlsHideKeepsItPaused() {
		ActivityController<VitamioVideoActivity> c = play(VitamioVideoActivity.class, intent(MOVIE, "movie", "海上明月"));
		// The shared helper applies the same leave-and-return rule to this player.
		leaveJustAfterTheControlsHide(c, c.get().mVideoView::isPlaying);
	}

	@Test
	public void liveSidePanelSwitchesCategory() {
		VitamioVideoActivity a = open(intent("http://tv1.media.example/live/cctv1.m3u8", "live", "CCTV1综合").putExtra("category", "cctv"));
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
		idle(400);
		Screens.settle(300);
		assertEquals("央视", text(a, R.id.title));
		// The key-up of DPAD_LEFT switches 央视 to 卫视, whose first channel row must be 湖南卫视.
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		Screens.settle(300);
		assertEquals("卫视", text(a, R.id.title));
		assertTrue(Screens.texts(a).contains("1\t湖南卫视"));
	}

	@Test
	public void menuCyclesVideoLayoutAndCacheSizeAndStoresTheSize() {
		VitamioVideoActivity a = open(intent(MOVIE, "movie", "海上明月"));
		Dialog d = menu(a);
		for (String mode : new String[] { "拉伸", "裁剪", "原始大小", "适应屏幕", "拉伸" })
			assertEquals(mode, click(d, R.id.video_menu_scale_right, R.id.video_menu_scale_text));
		d.findViewById(R.id.video_menu_scale).performClick();
		assertFalse(d.isShowing());
		assertEquals(VitamioVideoActivity.VIDEO_LAYOUT_STRETCH, a.mVideoMode);

		d = menu(a);
		// The cache size starts at 512K. Left arrow clicks step upward and wrap from 1024K back to
		// 128K.
		assertEquals("512K", label(d, R.id.video_menu_cache_text));
		for (String size : new String[] { "1024K", "128K", "256K", "512K", "1024K" })
			assertEquals(size, click(d, R.id.video_menu_cache_left, R.id.video_menu_cache_text));
		// Arrow clicks store nothing; the row click writes vplayer_sub_size in bytes, 1024 × 1024
		// for 1024K.
		assertFalse(prefs.contains("vplayer_sub_size"));
		d.findViewById(R.id.video_menu_cache).performClick();
		assertEquals(1024 * 1024, prefs.getInt("vplayer_sub_size", 0));

		d = menu(a);
		// The reopened menu shows the applied layout and cache size.
		assertEquals("拉伸", label(d, R.id.video_menu_scale_text));
		assertEquals("1024K", label(d, R.id.video_menu_cache_text));
	}

	@Test
	public void generateTimeShowsHoursOnlyWhenThereAreAny() {
		// 3725 s gives "01:02:05" with an hour field; 125 s gives "02:05" without one.
		assertEquals("01:02:05", VitamioVideoActivity.generateTime(3725));
		assertEquals("02:05", VitamioVideoActivity.generateTime(125));
	}
}
