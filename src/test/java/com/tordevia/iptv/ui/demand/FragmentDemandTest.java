/*
 * Tests the on-demand tab of the home screen against the content server. The category list puts
 * the search entry first, followed by the server's catalogs. Picking a catalog reloads the video
 * grid, and clicking a video opens its detail screen with its category and id. A second test sets
 * the private query by reflection to check that it is sent unchanged. It also checks that a reply
 * the app cannot parse shows a toast and leaves the current list untouched.
 */
package com.tordevia.iptv.ui.demand;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.callador.tv.R;
import com.tordevia.Screens;
import com.tordevia.iptv.ui.HomeActivity;
import com.tordevia.iptv.ui.movie.VideoDetailActivity;
import com.tordevia.iptv.ui.other.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentDemandTest {

	/**
	 * Set by openDemandTab so that the tests can read the intents the home screen started.
	 */
	private HomeActivity mHome;

	/**
	 * The fragment's index in the manager is not relied on, so the method scans for the first
	 * FragmentDemand and throws if none has been created.
	 */
	private FragmentDemand openDemandTab() {
		ContentServer.start();
		mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
		mHome.findViewById(R.id.tab2).performClick();
		Screens.settle(800);
		for (Object f : mHome.getSupportFragmentManager().getFragments())
			if (f instanceof FragmentDemand)
				return (FragmentDemand) f;
		throw new AssertionError("no FragmentDemand in the pager");
	}

	@Test
	public void categoriesGridSearchRowAndDetail() {
		FragmentDemand demand = openDemandTab();
		ListView categories = (ListView) demand.getView().findViewById(R.id.demand_category);
		assertEquals(asList("搜索", "电影", "电视剧"), Screens.texts(categories));
		// These are the items the server returns for the default query before any category is
		// clicked.
		assertEquals(asList("长城", "海上明月", "山路", "星际归途"), Screens.texts(demand.mListView));

		// Item 2 is the second catalog, and clicking it reloads the grid with that catalog's
		// videos.
		categories.performItemClick(categories.getChildAt(2), 2, 0);
		Screens.settle(400);
		assertEquals(asList("大宅门", "城市之光", "少年包公"), Screens.texts(demand.mListView));
		demand.mListView.performItemClick(demand.mListView.getChildAt(1), 1, 0);
		Intent detail = shadowOf(mHome).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the catalog as "category" and the video id as "vid".
		assertEquals("show", detail.getStringExtra("category"));
		assertEquals("s2002", detail.getStringExtra("vid"));

		categories.performItemClick(categories.getChildAt(0), 0, 0);
		// Index 0 is the search entry, and it opens SearchActivity instead of loading a list.
		assertEquals(SearchActivity.class.getName(), shadowOf(mHome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void queryGoesOutAsItStandsCategoryIsItsCatalogAndBrokenReplyToasts() throws Exception {
		FragmentDemand demand = openDemandTab();
		// The query string is sent as it stands, so limit=2 cuts the reply down to two items.
		ReflectionHelpers.setField(demand, "mQuery", "catalog=show&limit=2");
		demand.refresh();
		Screens.settle(400);
		assertEquals(asList("大宅门", "城市之光"), Screens.texts(demand.mListView));
		demand.mListView.performItemClick(demand.mListView.getChildAt(0), 0, 0);
		// The category extra is taken from the catalog in the query, which here is "show".
		assertEquals("show", shadowOf(mHome).getNextStartedActivity().getStringExtra("category"));

		// Serving HTML at the list route gives the client a reply it cannot parse.
		ContentServer.put("/pagination.php", "<html>busy</html>".getBytes("UTF-8"));
		try {
			demand.refresh();
			Screens.settle(400);
		} finally {
			// The route is removed even if the refresh throws, so later tests get the normal
			// reply.
			ContentServer.remove("/pagination.php");
		}
		assertEquals(mHome.getString(R.string.maybe_know_load_failed), ShadowToast.getTextOfLatestToast());
		// After the failed load the grid still shows the two items from the previous load.
		assertEquals(asList("大宅门", "城市之光"), Screens.texts(demand.mListView));
	}
}
