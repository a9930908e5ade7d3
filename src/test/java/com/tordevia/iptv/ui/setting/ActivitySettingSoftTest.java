/*
 * Toggles the stored decoder setting with D-pad keys under Robolectric and checks that the
 * preference and the label change together on both settings screens, each screen showing what the
 * other stored.
 */
package com.tordevia.iptv.ui.setting;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.core.preference.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingSoftTest {

	private static String label(Activity screen) {
		return ((TextView) screen.findViewById(R.id.setting_decoder_value)).getText().toString();
	}

	/**
	 * Sends key-down and then key-up, so the press reaches the screen whichever half of it the
	 * screen handles.
	 */
	private static void press(Activity screen, int keyCode) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void leftOrRightTogglesTheStoredDecoderOnBothScreens() {
		String[] labels = { "软件解码", "硬件解码" };
		Activity soft = Robolectric.buildActivity(ActivitySettingSoft.class).setup().get();
		assertTrue(soft.findViewById(R.id.setting_decoder).isFocused());
		assertEquals(labels[0], label(soft));
		press(soft, KeyEvent.KEYCODE_DPAD_LEFT);
		// The fallback is the opposite of the expected value, so this check fails when nothing was
		// stored; the later check with fallback 1 works the same way.
		assertEquals(1, PreferenceUtils.getInt("setting_decoder", 0));
		assertEquals(labels[1], label(soft));
		press(soft, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(labels[1], label(soft));

		Activity video = Robolectric.buildActivity(ActivitySettingVideo.class).setup().get();
		assertEquals(labels[1], label(video));
		press(video, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(0, PreferenceUtils.getInt("setting_decoder", 1));
		assertEquals(labels[0], label(video));
		// A freshly built soft screen shows labels[0], so the toggle was saved and not only drawn.
		assertEquals(labels[0], label(Robolectric.buildActivity(ActivitySettingSoft.class).setup().get()));
	}
}
