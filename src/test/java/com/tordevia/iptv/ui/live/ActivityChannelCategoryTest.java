/*
 * Opens ActivityChannelCategory for one category and checks that it shows that category's title
 * and only that category's channels, and that a click plays the chosen channel under the same
 * category.
 */
package com.tordevia.iptv.ui.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.iptv.po.POLive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityChannelCategoryTest {

	@Test
	public void categoryShowsItsChannelsUnderItsTitle() {
		ContentServer.start();
		// The "category" extra chooses which catalog the screen loads.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityChannelCategory.class).putExtra("category", "satetv");
		ActivityChannelCategory category = Robolectric.buildActivity(ActivityChannelCategory.class, open).setup().get();
		GridView grid = ActivityChannelAllTest.grid(category);
		assertEquals("卫视频道", ((TextView) category.findViewById(R.id.titleText)).getText().toString());
		// Five channels come back, and each one is checked to carry the requested category.
		assertEquals(5, grid.getCount());
		for (int i = 0; i < grid.getCount(); i++)
			assertEquals("satetv", ((POLive) grid.getItemAtPosition(i)).category);
		grid.performItemClick(grid.getChildAt(4), 4, 0);
		// Item 4 plays the Beijing stream, and the intent keeps the category it was opened with.
		FragmentLiveTest.assertPlays(shadowOf(category).getNextStartedActivity(), "http://live.stream.example/live/beijing.m3u8", "satetv");
	}
}
