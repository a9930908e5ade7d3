/*
 * Checks the player's menu dialog on VideoActivity with VideoActivityTest's helpers. Arrow clicks
 * only step the codec and scale labels. Clicking a row closes the dialog, applies that row's shown
 * value to the activity and stops playback, which resumes after a settle.
 */
package com.tordevia.iptv.ui.player;

import static com.tordevia.iptv.ui.player.VideoActivityTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;

import com.callador.tv.R;
import com.tordevia.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoMenuDialogTest {

	@Test
	public void arrowsStepValuesAndAClickedRowReopensThePlayer() {
		server.ContentServer.start();
		VideoActivity a = play(VideoActivity.class, intent(MOVIE, "movie", "长城")).get();
		Dialog d = menu(a);
		assertTrue(d.isShowing());
		assertEquals("硬件解码", click(d, R.id.video_menu_codec_right, R.id.video_menu_codec_text));
		assertEquals("适应屏幕", click(d, R.id.video_menu_scale_left, R.id.video_menu_scale_text));
		assertEquals("拉伸", click(d, R.id.video_menu_scale_right, R.id.video_menu_scale_text));
		assertEquals("适应屏幕", click(d, R.id.video_menu_scale_right, R.id.video_menu_scale_text));
		// Arrow clicks alone leave the activity's fields as they were: software codec and mode 2.
		assertFalse(a.mIsHWCodec);
		assertEquals(2, a.mVideoMode);
		assertTrue(a.mVideoView.isPlaying());

		// The scale row applies the label shown, which the test expects to become mode 1.
		d.findViewById(R.id.video_menu_scale).performClick();
		assertFalse(d.isShowing());
		assertEquals(1, a.mVideoMode);
		assertFalse(a.mVideoView.isPlaying());
		Screens.settle(500);
		assertTrue(a.mVideoView.isPlaying());

		// The reopened dialog shows the applied settings, not the values last stepped to before
		// the first click.
		d = menu(a);
		assertEquals("软件解码", label(d, R.id.video_menu_codec_text));
		assertEquals("适应屏幕", label(d, R.id.video_menu_scale_text));
		assertEquals("硬件解码", click(d, R.id.video_menu_codec_left, R.id.video_menu_codec_text));
		// Applying the codec row switches to the hardware codec and restarts playback.
		d.findViewById(R.id.video_menu_codec).performClick();
		assertTrue(a.mIsHWCodec);
		assertFalse(a.mVideoView.isPlaying());
		Screens.settle(500);
		assertTrue(a.mVideoView.isPlaying());
	}
}
