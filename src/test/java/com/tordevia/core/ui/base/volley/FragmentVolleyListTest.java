/*
 * Checks FragmentVolleyList against ContentServer. A request fills the list through loadData; a
 * failed request shows the load-failed toast and keeps the old items. Closing the screen stops the
 * pane's Volley queue and drops a reply that was still pending. names is the reply parser shared
 * by the Volley tests.
 */
package com.tordevia.core.ui.base.volley;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.tordevia.Screens;
import com.tordevia.core.R;
import com.tordevia.core.ui.base.SingleFragmentActivityTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentVolleyListTest {

	/** The callers' parser: the names of the movies in a pagination.php reply. */
	static List<String> names(String json) {
		// Reads the zhname of each object in the top-level results array; any parse error ends the
		// loop and returns the names gathered so far, so bad JSON gives an empty or partial list,
		// never an exception. For {"results":[{"zhname":"迟到"}]} it gives ["迟到"].
		List<String> list = new ArrayList<String>();
		try {
			JSONArray results = new JSONObject(json).getJSONArray("results");
			for (int i = 0; i < results.length(); i++)
				list.add(results.getJSONObject(i).getString("zhname"));
		} catch (Exception e) {
		}
		return list;
	}

	@Test
	public void requestFillsTheListAndAFailureShowsLoadFailed() {
		server.ContentServer.start();
		Pane pane = SingleFragmentActivityTest.loaded(Pane.class, 800);
		assertEquals(List.of("长城", "海上明月", "山路", "星际归途"), pane.mObjects);
		// The pane itself is the list's adapter.
		assertSame(pane, pane.mListView.getAdapter());
		assertNull(ShadowToast.getLatestToast());

		pane.url = "http://api.example/missing.php";
		pane.refresh();
		Screens.settle(500);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.maybe_know_load_failed),
				ShadowToast.getTextOfLatestToast());
		// The failure left the four items from the first load in place.
		assertEquals(4, pane.getCount());
	}

	@Test
	public void closingTheScreenDropsItsPendingReplyAndStopsItsQueue() {
		server.ContentServer.start();
		server.ContentServer.put("/held.php", "{\"results\":[{\"zhname\":\"迟到\"}]}".getBytes());
		// A hold after 0 bytes keeps the reply for held.php pending until release, which comes
		// only after the screen is destroyed.
		server.ContentServer.hold("/held.php", 0);
		long before = dispatchers();
		ActivityController<SingleFragmentActivityTest.Host> screen = Robolectric.buildActivity(SingleFragmentActivityTest.Host.class,
				new Intent().putExtra("pane", Pane.class.getName())).setup();
		Pane pane = (Pane) screen.get().getFragment();
		// Building the screen started more dispatcher threads, whose ending later shows the queue
		// was stopped.
		assertTrue(dispatchers() > before);
		pane.url = "http://api.example/held.php";
		pane.refresh();
		Screens.settle(300);
		screen.pause().stop().destroy();
		server.ContentServer.release();
		// Waits up to 40 rounds of 50 ms, about two seconds, for those threads to end.
		for (int i = 0; i < 40 && dispatchers() > before; i++)
			Screens.settle(50);
		assertEquals(before, dispatchers());
		// The reply released after destroy never reached the pane, so its list stayed empty.
		assertEquals(List.of(), pane.mObjects);
	}

	/** The live dispatcher threads of all Volley queues. */
	private static long dispatchers() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher)).count();
	}

	public static class Pane extends FragmentVolleyList<String> {
		String url = "http://api.example/pagination.php?catalog=movie";

		@Override
		protected String getRequestUrl() {
			return url;
		}

		@Override
		protected List<String> loadData(String json) {
			return names(json);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			return inflater.inflate(R.layout.include_listview, container, false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return SingleFragmentActivityTest.row(parent, getItem(position));
		}
	}
}
