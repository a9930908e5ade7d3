/*
 * Checks the launch path: the launcher resolves to SplashActivity, which shows an image, ignores
 * back and starts HomeActivity after a delay of more than 2400 ms and at most 2500 ms, then
 * finishes. The home screen built from that intent opens with all four tabs visible, the first one
 * checked, the pager on page 0 and the live fragment first.
 */
package com.tordevia.iptv.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.callador.tv.R;
import com.tordevia.iptv.ui.live.FragmentLive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void splashShowsImageThenStartsHomeWithItsTabs() {
		ContentServer.start();
		// The intent is built the same way the launcher builds it, so the package manager resolves
		// the activity that is declared as the entry point.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.callador.tv");
		assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launch, 0).activityInfo.name);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		assertNotNull(((ImageView) splash.findViewById(R.id.imageview)).getDrawable());
		splash.onBackPressed();
		// Back is ignored while the splash is showing, so the activity keeps running.
		assertFalse(splash.isFinishing());

		// Advancing the clock 2400 ms and then 100 ms more pins the hand-off between those two
		// points: nothing has started at 2400 ms, and home has started by 2500 ms.
		ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Home is built from the intent the splash actually started, so any extras it carries
		// reach it.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		int[] tabs = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };
		for (int tab : tabs)
			assertTrue(home.findViewById(tab).isShown());
		assertTrue(((RadioButton) home.findViewById(R.id.tab1)).isChecked());
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		// The first fragment in the manager is the one behind page 0.
		assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof FragmentLive);
	}
}
