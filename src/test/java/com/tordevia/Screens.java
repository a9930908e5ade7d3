/*
 * Helpers shared by the Robolectric tests: settle gives real background threads time to run while
 * draining the main looper, and texts walks a view tree to collect the text a user would see.
 */
package com.tordevia;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helper: lets background work finish and reads what a screen shows. */
public final class Screens {

	private Screens() {
	}

	/** Runs the main looper for a while, so that what background threads post to it is done. */
	public static void settle(long millis) {
		// Each round sleeps 20 ms of wall time so background threads can post, then idles the main
		// looper by 20 ms so due tasks run; settle(200) makes about ten rounds, and a zero or
		// negative millis makes none.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** The texts of the shown TextViews of the activity, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		texts(activity.getWindow().getDecorView(), out);
		return out;
	}

	/** The texts of the shown TextViews inside view (a list or grid: its laid-out rows), in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		texts(view, out);
		return out;
	}

	/**
	 * Depth first in child order; a view that is not shown is skipped with its whole subtree, and
	 * empty TextViews add nothing.
	 */
	private static void texts(View view, List<String> out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
