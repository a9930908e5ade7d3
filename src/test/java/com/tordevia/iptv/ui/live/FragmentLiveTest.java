/*
 * Tests the live tab of the home screen and provides helpers that the other channel tests share.
 * The tab packs stored favourites into four tiles and shows a satellite row from the satetv
 * catalog, along with fixed category and shortcut tiles. The satellite row is shown only when the
 * reply holds enough channels; fewer channels, HTML or an empty reply hide it, while the other
 * rows stay visible and the loading view goes away.
 */
package com.tordevia.iptv.ui.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.callador.tv.R;
import com.tordevia.Screens;
import com.tordevia.core.db.DbHelper;
import com.tordevia.iptv.po.POLive;
import com.tordevia.iptv.ui.HomeActivity;
import com.tordevia.iptv.ui.player.VideoActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentLiveTest {

	@Before
	public void start() {
		ContentServer.start();
	}

	/**
	 * Writes a favourite row whose name, stream URL and "cctv" category are all built from the
	 * vid, at the given slot position, and returns it.
	 */
	static POLive favourite(String vid, int position) {
		POLive live = new POLive("name " + vid, vid);
		live.url = "http://tv1.media.example/live/" + vid + ".m3u8";
		live.category = "cctv";
		live.position = position;
		new DbHelper<POLive>().create(live);
		return live;
	}

	/**
	 * Checks that an intent starts VideoActivity as a live stream with the given URL as its data
	 * and the given category.
	 */
	static void assertPlays(Intent play, String url, String category) {
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(url, play.getDataString());
		assertEquals("live", play.getStringExtra("type"));
		assertEquals(category, play.getStringExtra("category"));
	}

	/**
	 * Builds the home screen and waits 1500 ms so that the live tab's favourites and satellite row
	 * have loaded.
	 */
	private static HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Screens.settle(1500);
		return home;
	}

	/**
	 * Returns the next intent started after the click, or null if the click started nothing.
	 */
	private static Intent click(HomeActivity home, int id) {
		home.findViewById(id).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void liveTabShowsFavouritesAndSatelliteRowsAndOpensWhatIsClicked() {
		favourite("cctv1", 0);
		favourite("cctv6", 2);
		// ContentServer.requests keeps growing across the test, so only the requests made after
		// this index are counted; the satellite catalog must be fetched exactly once.
		int asked = ContentServer.requests.size();
		HomeActivity home = home();
		assertEquals(1, Collections.frequency(ContentServer.requests.subList(asked, ContentServer.requests.size()),
				"http://tv1.live-api.example/tvlive.php?catalog=satetv"));
		assertTrue(home.findViewById(R.id.channel1).isShown());
		assertTrue(home.findViewById(R.id.channel2).isShown());
		assertEquals(View.GONE, home.findViewById(R.id.loading).getVisibility());
		// Favourites stored in slots 0 and 2 fill tiles tv1 and tv2 in position order, so tiles
		// are packed and are not indexed by slot.
		assertEquals("cctv1", ((POLive) home.findViewById(R.id.tv1).getTag()).vid);
		assertEquals("cctv6", ((POLive) home.findViewById(R.id.tv2).getTag()).vid);
		assertTrue(((POLive) home.findViewById(R.id.tv3).getTag()).empty);
		assertTrue(((POLive) home.findViewById(R.id.tv4).getTag()).empty);
		int[] tiles = { R.id.tv21, R.id.tv22, R.id.tv23, R.id.tv24 };
		int[] icons = { R.id.tv21_img, R.id.tv22_img, R.id.tv23_img, R.id.tv24_img };
		String[] satellite = { "hunan", "zhejiang", "jiangsu", "dongfang" };
		// The satellite tiles follow the reply's order, and each icon view is tagged with its
		// channel's icon URL and has a drawable loaded.
		for (int i = 0; i < 4; i++) {
			POLive live = (POLive) home.findViewById(tiles[i]).getTag();
			assertEquals(satellite[i], live.vid);
			ImageView icon = (ImageView) home.findViewById(icons[i]);
			assertEquals(live.icon, icon.getTag());
			assertNotNull(icon.getDrawable());
		}

		Intent play = click(home, R.id.tv22);
		assertPlays(play, "http://live.stream.example/live/zhejiang.m3u8", "satetv");
		assertEquals("浙江卫视", play.getStringExtra("displayName"));

		// tv4 is an empty tile, and it asks to fill slot 1, the first free slot, rather than slot
		// 3.
		Intent add = click(home, R.id.tv4);
		assertEquals(ActivityChannelAll.class.getName(), add.getComponent().getClassName());
		assertEquals("favorite", add.getStringExtra("from"));
		assertEquals(1, add.getIntExtra("position", -1));

		// The fixed tiles open, in turn, a stream with category "cctv", the category screen, a
		// fixed news stream, and the favourite and all-channel screens.
		assertEquals("cctv", click(home, R.id.tv31).getStringExtra("category"));
		assertEquals(ActivityChannelCategory.class.getName(), click(home, R.id.tv32).getComponent().getClassName());
		assertPlays(click(home, R.id.tv33), "http://live.3gv.ifeng.com/live/zixun.m3u8", "cctv");
		assertEquals(ActivityChannelFavorite.class.getName(), click(home, R.id.channel_favorite).getComponent().getClassName());
		assertEquals(ActivityChannelAll.class.getName(), click(home, R.id.channel_all).getComponent().getClassName());
	}

	@Test
	public void satelliteRowStaysHiddenUnlessTheReplyHoldsFourChannels() throws Exception {
		// Three channels, HTML and an empty body all have to hide the satellite row.
		String[] replies = { "{\"list\":[{\"vid\":\"a\"},{\"vid\":\"b\"},{\"vid\":\"c\"}]}", "<html>", "" };
		try {
			for (String reply : replies) {
				ContentServer.put("/tvlive.php", reply.getBytes("UTF-8"));
				HomeActivity home = home();
				assertTrue(home.findViewById(R.id.channel1).isShown());
				assertFalse(home.findViewById(R.id.channel2).isShown());
				assertTrue(home.findViewById(R.id.channel3).isShown());
				assertEquals(View.GONE, home.findViewById(R.id.loading).getVisibility());
			}
		} finally {
			// The route is restored in finally so that later tests get the full satellite reply.
			ContentServer.remove("/tvlive.php");
		}
	}
}
