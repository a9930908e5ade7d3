/*
 * Under Robolectric, with the content server as HTTP proxy, opens the home screen's settings tab.
 * It checks that the decoder entry starts the decoder settings screen. It also checks that the
 * update entry shows the checking toast and then a dialog with the log of a served update.
 */
package com.tordevia.iptv.ui.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.callador.tv.R;
import com.tordevia.Screens;
import com.tordevia.iptv.ui.HomeActivity;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingTest {

	@After
	public void noUpdate() {
		// Clears the static response the update stub keeps, so a later test's check finds no
		// update.
		UmengUpdateAgent.setTestResponse(null);
	}

	@Test
	public void settingsTabOpensDecoderScreenAndChecksForUpdate() throws Exception {
		server.ContentServer.start();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.tab4).performClick();
		Screens.settle(300);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		home.findViewById(R.id.setting_soft).performClick();
		assertEquals(ActivitySettingSoft.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		byte[] apk = "new version".getBytes("UTF-8");
		server.ContentServer.put("/update/tv.apk", apk);
		UpdateResponse update = new UpdateResponse();
		update.path = "http://api.example/update/tv.apk";
		// The MD5 as 32 lower-case hex digits: BigInteger(1, …) reads the digest as positive and
		// %032x keeps leading zeros, so a digest starting 0x0a gives "0a…", not "a…".
		update.new_md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
		update.updateLog = "fixes";
		UmengUpdateAgent.setTestResponse(update);
		home.findViewById(R.id.setting_update).performClick();
		assertEquals(home.getString(R.string.setting_update_checking), ShadowToast.getTextOfLatestToast());
		Screens.settle(500);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("fixes"));
	}
}
