/*
 * Tests SingleFragmentActivity through Host, whose pane is built from the class name in the "pane"
 * extra, and holds helpers the pane tests share. host and loaded launch a pane; row builds a plain
 * text row. The test checks that extras reach the pane as arguments, that the title extra becomes
 * the activity title, and that back asks the pane before the activity.
 */
package com.tordevia.core.ui.base;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevia.Screens;
import com.tordevia.core.ui.base.fragment.FragmentBase;
import com.tordevia.core.ui.base.fragment.IListObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleFragmentActivityTest {

	/** The caller's activity: its pane is the fragment class named by the "pane" extra. */
	public static class Host extends SingleFragmentActivity {
		@Override
		protected Fragment onCreatePane() {
			return Fragment.instantiate(this, getIntent().getStringExtra("pane"));
		}
	}

	public static Host host(Class<? extends Fragment> pane) {
		// setup drives the activity through create, start and resume, so the pane exists when this
		// returns.
		return Robolectric.buildActivity(Host.class, new Intent().putExtra("pane", pane.getName())).setup().get();
	}

	/** Launches the pane, refreshes it as its caller does and lets the load finish. */
	@SuppressWarnings("unchecked")
	public static <P extends Fragment> P loaded(Class<P> pane, long millis) {
		// The pane must implement IListObservable, or the cast fails; the caller's refresh is done
		// here, then the load is given millis to finish.
		P p = (P) host(pane).getFragment();
		((IListObservable) p).refresh();
		Screens.settle(millis);
		return p;
	}

	/** The callers' list row: the item's text. */
	public static View row(ViewGroup parent, Object item) {
		// Makes a new TextView on every call and never reuses convertView; a null item shows as
		// "null".
		TextView t = new TextView(parent.getContext());
		t.setText(String.valueOf(item));
		return t;
	}

	public static class BackPane extends FragmentBase {
		int backs;

		@Override
		public boolean onBackPressed() {
			// Consumes only the first back press; every later press returns false and is left to
			// the activity.
			return ++backs == 1;
		}
	}

	@Test
	public void extrasReachThePaneAndBackAsksThePaneFirst() {
		Intent intent = new Intent().putExtra("pane", BackPane.class.getName()).putExtra("vid", "m1001")
				.putExtra(Intent.EXTRA_TITLE, "详情");
		Host host = Robolectric.buildActivity(Host.class, intent).setup().get();
		BackPane pane = (BackPane) host.getFragment();
		assertEquals("m1001", pane.getArguments().getString("vid"));
		assertEquals("详情", host.getTitle());

		host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, pane.backs);
		// The pane took the first press, so the activity is not finishing; the second press falls
		// through and finishes it.
		assertFalse(host.isFinishing());
		host.onBackPressed();
		assertEquals(2, pane.backs);
		assertTrue(host.isFinishing());
	}
}
