/*
 * Checks that TestActivity opens with its first tab button checked.
 */
package com.tordevia.iptv.ui;

import static org.junit.Assert.*;

import android.widget.RadioButton;

import com.callador.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

	@Test
	public void opensWithFirstTabChecked() {
		TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertTrue(((RadioButton) screen.findViewById(R.id.tab1)).isChecked());
	}
}
