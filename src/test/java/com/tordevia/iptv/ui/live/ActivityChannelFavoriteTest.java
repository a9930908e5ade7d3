/*
 * Tests ActivityChannelFavorite, which always shows eighteen slots. Stored favourites sit at their
 * own positions and the other slots are empty placeholders. An empty slot opens the all-channels
 * grid in favourite mode for that slot. A filled slot plays its channel, and a long press on a
 * filled slot deletes it only after confirmation.
 */
package com.tordevia.iptv.ui.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import com.tordevia.Screens;
import com.tordevia.iptv.po.POLive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityChannelFavoriteTest {

	@Test
	public void eighteenSlotsAddPlayAndRemoveAfterAsking() {
		FragmentLiveTest.favourite("cctv5", 1);
		FragmentLiveTest.favourite("cctv6", 4);
		ActivityChannelFavorite favorite = Robolectric.buildActivity(ActivityChannelFavorite.class).setup().get();
		GridView grid = ActivityChannelAllTest.grid(favorite);
		assertEquals(18, grid.getCount());
		// Grid position equals the stored slot number, so only items 1 and 4 are filled.
		for (int i = 0; i < 18; i++)
			assertEquals(i == 1 || i == 4, !((POLive) grid.getItemAtPosition(i)).empty);
		assertEquals("cctv6", ((POLive) grid.getItemAtPosition(4)).vid);
		assertTrue(Screens.texts(favorite).containsAll(Arrays.asList("收藏频道", "添加收藏", "name cctv5")));

		grid.performItemClick(grid.getChildAt(2), 2, 0);
		Intent add = shadowOf(favorite).getNextStartedActivity();
		assertEquals(ActivityChannelAll.class.getName(), add.getComponent().getClassName());
		assertEquals("favorite", add.getStringExtra("from"));
		// The add intent names the clicked slot, so the pick lands in slot 2.
		assertEquals(2, add.getIntExtra("position", -1));
		grid.performItemClick(grid.getChildAt(4), 4, 0);
		// The stream URL and the "cctv" category both come from the row that the favourite helper
		// wrote.
		FragmentLiveTest.assertPlays(shadowOf(favorite).getNextStartedActivity(), "http://tv1.media.example/live/cctv6.m3u8", "cctv");

		// A long press on an empty slot is not consumed and asks nothing.
		assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0));
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(4), 4, 0));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// While the dialog is open both rows are still stored.
		assertEquals(Arrays.asList("1:cctv5", "4:cctv6"), ActivityChannelAllTest.stored());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("1:cctv5"), ActivityChannelAllTest.stored());
		// The database row is gone straight after the looper runs, but the grid needs settling
		// before slot 4 shows as empty.
		Screens.settle(300);
		assertTrue(((POLive) grid.getItemAtPosition(4)).empty);
	}
}
