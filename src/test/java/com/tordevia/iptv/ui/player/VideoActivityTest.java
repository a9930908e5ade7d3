/*
 * Tests VideoActivity, the player screen, against ContentServer streams. It covers resume
 * positions saved in the default SharedPreferences under "<url>.last", seeking by arrow keys, the
 * live side panel, next-episode playback for shows, error codes, and the cleanup of queued tasks
 * on close. Time moves only when the main looper is idled, and the positions compared are whole
 * seconds of simulated play. Its public static helpers are imported by VideoMenuDialogTest and
 * VitamioVideoActivityTest, so a change to them affects those tests too.
 */
package com.tordevia.iptv.ui.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.core.preference.PreferenceUtils;
import com.tordevia.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	/**
	 * The 95 s length explains the "01:35" total and the 95000 ms idle that plays the movie to its
	 * end.
	 */
	public static final String MOVIE = "http://tv1.media.example/vod/m1001.m3u8"; // 95 s
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		server.ContentServer.start();
		// These are the preferences the player is expected to write resume positions into.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	public static Intent intent(String url, String type, String name) {
		return new Intent().setData(Uri.parse(url)).putExtra("type", type).putExtra("displayName", name);
	}

	/**
	 * setup() runs create, start, resume and visible. The 500 ms settle then lets the stream
	 * prepare before the caller reads anything. The class parameter lets the Vitamio tests reuse
	 * the helper.
	 */
	public static <T extends Activity> ActivityController<T> play(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		Screens.settle(500);
		return controller;
	}

	/**
	 * Reads a URL's raw reply so it can be served again under another path. An IOException becomes
	 * an AssertionError, which fails the test.
	 */
	static byte[] body(String url) {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return in.readAllBytes();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The event carries only an action and a key code and goes through the activity's dispatch, as
	 * a remote's key press would.
	 */
	public static void key(Activity a, int action, int code) {
		a.dispatchKeyEvent(new KeyEvent(action, code));
	}

	/**
	 * Advances the main looper clock by ms and runs every task due in that span.
	 */
	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** The name and duration shown; two right presses set the seek target to 00:20. */
	public static void showsAndStepsTwice(Activity a, String name, String duration) {
		assertEquals(name, text(a, R.id.mediacontroller_file_name));
		assertEquals(duration, text(a, R.id.mediacontroller_time_total));
		// The tests expect a 10 s step per right press, so two presses from 0 give a target of
		// 00:20.
		key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("00:20", text(a, R.id.operation_info));
	}

	public static Dialog menu(Activity a) {
		// The menu opens on the key-up of MENU; the latest dialog is the one it shows.
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Returns the label read right after the arrow click, so the caller sees the value the arrow
	 * stepped to.
	 */
	public static String click(Dialog d, int arrow, int label) {
		d.findViewById(arrow).performClick();
		return label(d, label);
	}

	public static String label(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void opensResumesSeeksByKeysAndFinishesAtTheEnd() {
		// Without a data Uri, the activity finishes during create.
		assertTrue(Robolectric.buildActivity(VideoActivity.class, new Intent()).create().get().isFinishing());

		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, intent(MOVIE, "movie", "长城")).create();
		VideoActivity a = c.get();
		// the loading layout shows before the stream is prepared (other queued tasks may come first)
		while (a.findViewById(R.id.video_loading).getVisibility() != View.VISIBLE && !shadowOf(Looper.getMainLooper()).isIdle())
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, a.findViewById(R.id.video_loading).getVisibility());
		c.start().resume().visible();
		Screens.settle(500);
		assertEquals(View.GONE, a.findViewById(R.id.video_loading).getVisibility());
		showsAndStepsTwice(a, "长城", "01:35");
		// The seek to the 00:20 target lands between 2900 and 3000 ms after the key presses.
		idle(2900);
		assertTrue(a.mVideoView.getCurrentPosition() < 10);
		idle(100);
		assertEquals(20, a.mVideoView.getCurrentPosition());
		// Pausing stores the position in seconds under ".last" and a "position / duration" string
		// under the bare url.
		c.pause();
		assertEquals(20, prefs.getInt(MOVIE + ".last", 0));
		assertEquals("00:20 / 01:35", prefs.getString(MOVIE, null));

		// the next open resumes there; the seek target stays within 0 and the duration
		VideoActivity b = play(VideoActivity.class, intent(MOVIE, "movie", "长城")).get();
		assertEquals(20, b.mVideoView.getCurrentPosition());
		// Three 10 s steps back from 20 would reach −10, and the target is held at 00:00.
		for (int i = 0; i < 3; i++)
			key(b, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("00:00", text(b, R.id.operation_info));
		// Ten 10 s steps from 0 would reach 100 s, and the target is held at the 95 s duration.
		for (int i = 0; i < 10; i++)
			key(b, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("01:35", text(b, R.id.operation_info));

		// fromStart ignores the 20 s saved above.
		ActivityController<VideoActivity> d = play(VideoActivity.class, intent(MOVIE, "movie", "长城").putExtra("fromStart", true));
		assertEquals(0, d.get().mVideoView.getCurrentPosition());
		// Idling the full 95 s plays to the end and finishes the screen; ".last" becomes −1, so
		// the next open does not resume.
		idle(95000);
		assertTrue(d.get().isFinishing());
		d.pause();
		assertEquals(-1, prefs.getInt(MOVIE + ".last", 0));
	}

	@Test
	public void liveSidePanelSwitchesCategoriesAndPlaysThePickedChannel() {
		VideoActivity a = play(VideoActivity.class, intent("http://tv1.media.example/live/cctv1.m3u8", "live", "CCTV1综合")
				.putExtra("category", "cctv")).get();
		// The key-up of DPAD_DOWN opens the side panel. The 400 ms idle runs its delayed work
		// before the rows are read.
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
		idle(400);
		Screens.settle(300);
		assertTrue(a.findViewById(R.id.left).isShown());
		// Channel rows read "<number>\t<name>".
		assertTrue(Screens.texts(a).containsAll(java.util.Arrays.asList("央视", "1\tCCTV1综合", "5\tCCTV13新闻")));

		// Each step is a key-down and key-up pair. The expected titles show the category
		// alternating from 央视 to 卫视 and back.
		String[] titles = { "卫视", "央视", "卫视" };
		int[] keys = { KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT };
		for (int i = 0; i < keys.length; i++) {
			key(a, KeyEvent.ACTION_DOWN, keys[i]);
			key(a, KeyEvent.ACTION_UP, keys[i]);
			Screens.settle(300);
			assertEquals(titles[i], text(a, R.id.title));
		}
		assertTrue(Screens.texts(a).contains("2\t浙江卫视"));
		// two quick switches: the first one's late reply is not kept for the second
		server.ContentServer.put("/tvlive.php", body("http://api.example/tvlive.php?catalog=cctv"));
		server.ContentServer.hold("/tvlive.php", 0);
		for (int i = 0; i < 2; i++) {
			key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
			key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
			Screens.settle(300);
		}
		// Two right presses from 卫视 land on 卫视 again. The late reply meant for the category in
		// between must not replace its list.
		server.ContentServer.remove("/tvlive.php");
		server.ContentServer.release();
		Screens.settle(500);
		assertEquals("卫视", text(a, R.id.title));
		assertTrue(Screens.texts(a).contains("2\t浙江卫视"));

		ListView list = (ListView) a.findViewById(android.R.id.list);
		// getView with a null convertView builds a fresh row for position 1, the second 卫视
		// channel. Clicking it must retitle the controls and start that channel.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Screens.settle(500);
		assertEquals("浙江卫视", text(a, R.id.mediacontroller_file_name));
		assertTrue(a.mVideoView.isPlaying());
	}

	@Test
	public void showPlaysTheNextEpisodeAtItsEnd() {
		String first = "http://tv1.media.example/vod/s2002/1.m3u8"; // 40 s
		ActivityController<VideoActivity> c = play(VideoActivity.class, intent(first, "show", "城市之光").putExtra("category", "show")
				.putExtra("vid", "s2002").putExtra("episodeIndex", 1));
		VideoActivity a = c.get();
		assertEquals("城市之光\t第1集", text(a, R.id.mediacontroller_file_name));
		// After 40 s the first episode ends. The player must move to episode 2, store 2 under
		// "show_vid_s2002" through PreferenceUtils, and mark episode 1's ".last" as −1.
		idle(40000);
		Screens.settle(500);
		assertEquals("城市之光\t第2集", text(a, R.id.mediacontroller_file_name));
		assertEquals(2, PreferenceUtils.getIntProcess("show_vid_s2002", 0));
		assertTrue(a.mVideoView.isPlaying());
		assertFalse(a.isFinishing());
		assertEquals(-1, prefs.getInt(first + ".last", 0));
		// the next episode, left after a while, resumes there
		idle(3000);
		// The position is read before pause, and pause is expected to save exactly this value
		// under episode 2's url.
		int at = a.mVideoView.getCurrentPosition();
		c.pause();
		assertTrue(at >= 3);
		assertEquals(at, prefs.getInt("http://tv1.media.example/vod/s2002/2.m3u8.last", 0));
	}

	@Test
	public void playerErrorsFinishWithTheirCodeOrReopen() {
		// A stream the server does not have finishes the screen with result code 1.
		VideoActivity bad = play(VideoActivity.class, intent("http://tv1.media.example/vod/none.m3u8", "movie", "x")).get();
		assertTrue(bad.isFinishing());
		assertEquals(1, shadowOf(bad).getResultCode());

		VideoActivity a = play(VideoActivity.class, intent(MOVIE, "movie", "长城")).get();
		idle(5000);
		// After 5 s of play, error 302 saves position 5 and stops playback. A settle later the
		// player reopens at 5 s.
		a.onError(302, 0);
		assertEquals(5, prefs.getInt(MOVIE + ".last", 0));
		assertFalse(a.mVideoView.isPlaying());
		Screens.settle(500);
		assertTrue(a.mVideoView.isPlaying());
		assertEquals(5, a.mVideoView.getCurrentPosition());
		idle(3000);
		// Error 304 also reopens at the saved 5 s with the loading view hidden, even though 3 more
		// seconds had played.
		a.onError(304, 0);
		Screens.settle(500);
		assertEquals(View.GONE, a.findViewById(R.id.video_loading).getVisibility());
		assertTrue(a.mVideoView.isPlaying());
		assertEquals(5, a.mVideoView.getCurrentPosition());

		// Codes 301 and 303 finish an activity that was only created, and each code becomes its
		// result code.
		for (int code : new int[] { 301, 303 }) {
			VideoActivity f = Robolectric.buildActivity(VideoActivity.class, intent(MOVIE, "movie", "长城")).create().get();
			f.onError(code, 0);
			assertTrue(f.isFinishing());
			assertEquals(code, shadowOf(f).getResultCode());
		}
	}

	@Test
	public void aPauseHoldsOnceTheControlsHideAndNothingRunsAfterClosing() {
		ActivityController<VideoActivity> c = play(VideoActivity.class, intent(MOVIE, "movie", "长城").putExtra("fromStart", true));
		VideoActivity a = c.get();
		// DPAD_CENTER toggles pause. DPAD_DOWN shows the controls, and 8 s later, after they hide,
		// playback must still be paused.
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(a.mVideoView.isPlaying());
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
		idle(8000);
		assertFalse(a.mVideoView.isPlaying());

		// A second center press resumes play before the leave-and-return check.
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		leaveJustAfterTheControlsHide(c, a.mVideoView::isPlaying);

		// closed: none of its clock, reopen or player tasks stays queued
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
		c.pause().stop().destroy();
		idle(100);
		// A next scheduled time of ZERO means the main looper queue is empty after destroy.
		assertEquals(java.time.Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	/** Shows the controls, leaves just after they hide: it plays again only when back. */
	public static void leaveJustAfterTheControlsHide(ActivityController<?> c, java.util.function.BooleanSupplier playing) {
		// DPAD_DOWN shows the controls, and the 3500 ms idle lets them hide. The 4000 ms idle
		// after pause must not restart playback; resume must restart it.
		key(c.get(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
		idle(3500);
		c.pause();
		idle(4000);
		assertFalse(playing.getAsBoolean());
		c.resume();
		assertTrue(playing.getAsBoolean());
	}

	@Test
	public void showWithoutAnEpisodeListSaysCheckNetwork() {
		// An empty JSON object for the episode list makes the list load fail with the checknetwork
		// toast, while the current episode keeps playing.
		server.ContentServer.put("/tvdramalist.php", "{}".getBytes());
		try {
			VideoActivity a = play(VideoActivity.class, intent("http://tv1.media.example/vod/s2002/1.m3u8", "show", "城市之光")
					.putExtra("category", "show").putExtra("vid", "s2002").putExtra("episodeIndex", 1)).get();
			assertEquals(a.getString(com.tordevia.core.R.string.checknetwork), ShadowToast.getTextOfLatestToast());
			assertTrue(a.mVideoView.isPlaying());
		} finally {
			// The override is removed even when an assertion fails.
			server.ContentServer.remove("/tvdramalist.php");
		}
	}

	@Test
	public void generateTimeShowsHoursOnlyWhenThereAreAny() {
		// 3725 s is 1 h 2 min 5 s, giving "01:02:05". 125 s is 2 min 5 s, giving "02:05" with no
		// hour field.
		assertEquals("01:02:05", VideoActivity.generateTime(3725));
		assertEquals("02:05", VideoActivity.generateTime(125));
	}
}
