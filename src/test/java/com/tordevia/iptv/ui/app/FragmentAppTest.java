/*
 * Tests the apps tab on the home screen, which has ten slots. Slot 0 is the add-favourite entry;
 * the other slots hold either POApp rows from the database at their position or empty
 * placeholders. Clicks launch a stored app or open ActivityApp for an empty slot. A long press, or
 * the menu key on a selected slot, asks before deleting a stored app. The static helpers store()
 * and appsTab() are also used by ActivityAppTest.
 */
package com.tordevia.iptv.ui.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.widget.GridView;

import com.callador.tv.R;
import com.tordevia.Screens;
import com.tordevia.core.db.DbHelper;
import com.tordevia.iptv.po.POApp;
import com.tordevia.iptv.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FragmentAppTest {

	/**
	 * Writes one POApp row at a given slot position, with an apk path built from the package name.
	 */
	static void store(String name, String packageName, int position) {
		POApp app = new POApp();
		app.name = name;
		app.packageName = packageName;
		app.apkPath = "/data/app/" + packageName + ".apk";
		app.position = position;
		new DbHelper<POApp>().create(app);
	}

	/** Lets the list's first load finish (the first database access of a run can take a while). */
	static void loaded(FragmentApp list) {
		// Polls at most 50 times at 100 ms each (about 5 s) and stops as soon as the list has
		// items; if it is still empty it returns without failing and leaves the failure to the
		// assertions that follow.
		for (int i = 0; i < 50 && list.getCount() == 0; i++)
			Screens.settle(100);
	}

	/** Opens the apps tab of the home screen and lets it load. */
	static FragmentApp appsTab(HomeActivity home) {
		// Clicking the third tab makes the pager create the apps fragment, which is the third
		// fragment in the manager (index 2).
		home.findViewById(R.id.tab3).performClick();
		FragmentApp tab = (FragmentApp) home.getSupportFragmentManager().getFragments().get(2);
		loaded(tab);
		return tab;
	}

	@Test
	public void appsTabLaunchesAddsAndRemovesApps() {
		server.ContentServer.start();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Registers a launcher activity for the stored package, so launching slot 3 resolves to
		// this component.
		ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(main, filter);
		store("Game", "com.example.game", 3);

		FragmentApp tab = appsTab(home);
		GridView grid = (GridView) tab.mListView;
		// The ten slots are reported as ten items no matter how many rows are stored.
		assertEquals(10, tab.getCount());
		assertEquals("Game", tab.getItem(3).name);
		assertTrue(tab.getItem(9).empty);
		assertEquals(home.getString(R.string.app_add_favorite), tab.getItem(0).name);

		grid.performItemClick(null, 5, 0);
		Intent add = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityApp.class.getName(), add.getComponent().getClassName());
		// The picker intent carries the clicked slot in the "position" extra.
		assertEquals(5, add.getIntExtra("position", -1));
		grid.performItemClick(null, 3, 0);
		assertEquals(main, shadowOf(home).getNextStartedActivity().getComponent());

		// a long press on an empty slot asks nothing; the menu key on a stored app asks, and no keeps it
		assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));
		// Leaving touch mode lets setSelection move the selection to slot 3, so that the menu key
		// acts on that slot.
		grid.getViewRootImpl().touchModeChanged(false);
		grid.requestFocus();
		grid.setSelection(3);
		// The key-up event is consumed, and the dialog it opens is the one for the selected stored
		// app.
		assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The neutral button leaves the stored row in place.
		assertEquals(1, new DbHelper<POApp>().queryForAll(POApp.class, 0L, 10L).size());

		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 3, 0));
		// The positive button deletes the row, and settling lets the tab reload, after which slot
		// 3 shows as empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(300);
		assertTrue(new DbHelper<POApp>().queryForAll(POApp.class, 0L, 10L).isEmpty());
		assertTrue(tab.getItem(3).empty);
	}
}
