/*
 * Start of the program on this host (README): Robolectric is the Android device and the
 * content-server stand-in answers for every backend. It launches SplashActivity as the launcher
 * would, lets its 2.5 s pass, opens the HomeActivity that the splash started, lets the loads
 * finish and prints each screen: the activity's name, its visible texts and its shown images
 * (with the URL they were loaded from).
 */
package server;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tordevia.Screens;
import com.tordevia.iptv.ui.HomeActivity;
import com.tordevia.iptv.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		ContentServer.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		print(splash);
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		print(Robolectric.buildActivity(HomeActivity.class, next).setup().get());
	}

	private static void print(Activity activity) {
		Screens.settle(3000);
		StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + "\n");
		for (String text : Screens.texts(activity))
			out.append("  ").append(text).append('\n');
		images(activity.getWindow().getDecorView(), out);
		System.out.println(out);
	}

	private static void images(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
			out.append("  [image").append(view.getTag() instanceof String ? " " + view.getTag() : "").append("]\n");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				images(((ViewGroup) view).getChildAt(i), out);
	}
}
