/*
 * Drives the home screen in Robolectric against the local ContentServer, which answers its notice,
 * splash and update requests with canned replies. The first test checks several things: the notice
 * is shown and saved; the splash image is fetched once for each update stamp the server reports;
 * the tab buttons and the pager stay in step; and leaving needs a confirmation. The second test
 * feeds an update through UmengUpdateAgent's test hook and checks that the downloaded apk is
 * offered for install only when its md5 matches. Starting the server before each test and clearing
 * the static test response and the apk route afterwards keeps one test's setup out of the next.
 */
package com.tordevia.iptv.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.Screens;
import com.tordevia.core.preference.PreferenceUtils;
import com.tordevia.core.vdownloader.utils.Crypto;
import com.tordevia.iptv.preference.PreferenceKeys;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void start() {
		// HomeActivity sends its requests during setup, so the server must be up before any
		// activity is built.
		ContentServer.start();
	}

	@After
	public void reset() {
		// The test response is static and would make every later HomeActivity show an update
		// dialog, so it is cleared, and the apk route is removed so that it is served only inside
		// the update test.
		UmengUpdateAgent.setTestResponse(null);
		ContentServer.remove("/apk/tv-2.0.apk");
	}

	@Test
	public void homeShowsNoticeStoresBootScreenKeepsTabsInStepAndAsksBeforeExit() {
		// Removing the cached image first means the home screen has to download it instead of
		// finding one left by an earlier test.
		SplashActivity.SPLASH_IMAGE_FILE.delete();
		Robolectric.buildActivity(SplashActivity.class).setup();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// 1500 ms of settling gives the notice, splash and update loads time to finish before
		// their results are read.
		Screens.settle(1500);
		String notice = "欢迎使用电视直播，本周新增多部热门影视剧。";
		assertEquals(notice, ((TextView) home.findViewById(R.id.notice)).getText().toString());
		assertEquals(notice, PreferenceUtils.getString(PreferenceKeys.NOTICE_KEY, null));
		// The stored value is the update stamp the server reported for the splash image, and the
		// next home screen compares against it to decide whether to fetch again.
		assertEquals("2014-06-01 08:00:00", PreferenceUtils.getString("splash_image", null));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView image = (ImageView) splash.findViewById(R.id.imageview);
		// A width of 64 shows that the new splash screen decoded the downloaded file rather than
		// showing nothing.
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// the same updatetime is not downloaded again
		SplashActivity.SPLASH_IMAGE_FILE.delete();
		Robolectric.buildActivity(HomeActivity.class).setup();
		Screens.settle(800);
		// The stored stamp still matches the server's, so the file deleted just above must stay
		// missing.
		assertFalse(SplashActivity.SPLASH_IMAGE_FILE.exists());

		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		home.findViewById(R.id.tab3).performClick();
		// Tab buttons count from 1 and pages from 0, so tab3 selects page 2.
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		// Moving the pager directly must also move the radio check, so the binding works in both
		// directions: page 1 checks tab2 and clears tab3.
		assertTrue(((RadioButton) home.findViewById(R.id.tab2)).isChecked());
		assertFalse(((RadioButton) home.findViewById(R.id.tab3)).isChecked());

		home.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button dismisses the exit dialog, and idling the looper runs any posted
		// work before isFinishing is read, so a late finish would still be caught.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		// Only the positive button of a fresh exit dialog finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(home.isFinishing());
	}

	@Test
	public void updateDownloadsTheApkAndOffersInstallOnlyWhenItsMd5Matches() throws Exception {
		// The update path below ends in this route, so the download receives exactly these bytes.
		ContentServer.put("/apk/tv-2.0.apk", "apk 2.0".getBytes("UTF-8"));
		UpdateResponse update = new UpdateResponse();
		update.path = "http://api.example/apk/tv-2.0.apk";
		// The expected md5 is taken from the same string that is served, so the downloaded file
		// passes the check.
		update.new_md5 = Crypto.md5("apk 2.0");
		update.updateLog = "2.0";
		UmengUpdateAgent.setTestResponse(update);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Screens.settle(1500);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog message carries the update log, which here is "2.0".
		assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));
		// In this dialog the negative button leads to the download and then to the install intent
		// checked below.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the saved file, and reading it back proves that the served
		// bytes were written unchanged.
		assertEquals("apk 2.0", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));

		// The same response object is still registered with the agent, so changing its md5 makes
		// the next download fail the check.
		update.new_md5 = Crypto.md5("apk 1.0");
		Robolectric.buildActivity(HomeActivity.class).setup();
		Screens.settle(1500);
		// No new dialog appears after the mismatch, so the latest dialog is still the one from the
		// first home screen.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
