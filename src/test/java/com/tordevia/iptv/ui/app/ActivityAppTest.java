/*
 * Follows the app picker from start to finish. An empty slot on the home screen's apps tab opens
 * ActivityApp for that slot. ActivityApp lists installed apps with user apps ahead of system ones,
 * saves the chosen app in the database at the slot position, and finishes. The home screen then
 * shows the new app, and the earlier entry is kept, once it is resumed.
 */
package com.tordevia.iptv.ui.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.GridView;

import com.tordevia.Screens;
import com.tordevia.core.db.DbHelper;
import com.tordevia.iptv.po.POApp;
import com.tordevia.iptv.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityAppTest {

	/**
	 * Registers a fake installed package with the shadow package manager; passing FLAG_SYSTEM
	 * marks it as a system app, and 0 marks it as a user app.
	 */
	private static void install(String packageName, String label, int flags) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = packageName;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
		pi.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	@Test
	public void pickerListsUserAppsFirstAndStoresThePickInTheSlot() {
		server.ContentServer.start();
		install("a.system.clock", "Clock", ApplicationInfo.FLAG_SYSTEM);
		// The padded label is expected back as "Player", so the picker trims labels.
		install("z.user.player", " Player ", 0);
		// Slot 4 is already filled with a package that is not installed, which exercises a stored
		// app that cannot be launched.
		FragmentAppTest.store("Old", "old.app", 4);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		FragmentApp tab = FragmentAppTest.appsTab(home.get());
		tab.mListView.performItemClick(null, 4, 0);
		// Clicking the filled slot whose package is missing starts nothing.
		assertNull(shadowOf(home.get()).getNextStartedActivity());
		// Slot 6 is empty, so clicking it starts the picker with that slot's position.
		tab.mListView.performItemClick(null, 6, 0);
		Intent pick = shadowOf(home.get()).getNextStartedActivity();

		// Home is paused and stopped as it would be behind the picker, so that restarting it later
		// reloads the tab.
		home.pause().stop();
		ActivityApp picker = Robolectric.buildActivity(ActivityApp.class, pick).setup().get();
		ActivityApp.FragmentInstall pane = (ActivityApp.FragmentInstall) picker.getFragment();
		FragmentAppTest.loaded(pane);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < pane.getCount(); i++)
			names.add(pane.getItem(i).name);
		// "a.system.clock" would sort before "z.user.player" by package name, so finding Player
		// first shows that the order groups user apps ahead of system ones.
		assertTrue(names.toString(), names.indexOf("Player") >= 0 && names.indexOf("Player") < names.indexOf("Clock"));
		GridView grid = (GridView) pane.mListView;
		grid.performItemClick(null, names.indexOf("Player"), 0);
		assertTrue(picker.isFinishing());
		// The pick is saved at position 6, and two rows in total (Old and Player) show that it was
		// added rather than replacing anything.
		POApp stored = new DbHelper<POApp>().query(POApp.class, "position", 6);
		assertEquals("z.user.player", stored.packageName);
		assertEquals(2, new DbHelper<POApp>().queryForAll(POApp.class, 0L, 10L).size());

		home.restart().start().resume();
		Screens.settle(300);
		// After the resume the tab shows the new app in slot 6 and still shows Old in slot 4.
		assertEquals("Player", tab.getItem(6).name);
		assertEquals("Old", tab.getItem(4).name);
	}
}
