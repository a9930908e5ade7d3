/*
 * Checks FragmentVolleyPagePull with two items per page. Footer paging stops at a short page, and
 * a pull reloads only the first page and brings the footer back. Clicks skip the header row.
 */
package com.tordevia.core.ui.base.volley;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.tordevia.Screens;
import com.tordevia.core.R;
import com.tordevia.core.ui.base.SingleFragmentActivityTest;
import com.tordevia.core.ui.base.fragment.FragmentPullTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentVolleyPagePullTest {
	static final String SHOWS = "http://api.example/pagination.php?catalog=show";

	@Test
	public void pullReloadsTheFirstPageAndClicksSkipTheHeader() {
		server.ContentServer.start();
		Pane pane = SingleFragmentActivityTest.loaded(Pane.class, 800);
		View head = (View) pane.mPullListView.findViewById(R.id.head_contentLayout).getParent();
		int h = -head.getPaddingTop();
		// The footer's second request returns only one show, short of two, so three items remain
		// and the footer is removed.
		pane.mFooterLinearLayout.performClick();
		Screens.settle(500);
		assertEquals(3, pane.getCount());
		assertEquals(0, pane.mListView.getFooterViewsCount());

		FragmentPullTest.pull(pane.mPullListView, 2 * h + 8);
		assertEquals(0, head.getPaddingTop());
		// The pull drops the paged items and reloads the first page; it is a full page of two, so
		// the footer returns.
		Screens.settle(500);
		assertEquals(-h, head.getPaddingTop());
		assertEquals(List.of("大宅门", "城市之光"), pane.mObjects);
		assertEquals(1, pane.mListView.getFooterViewsCount());

		pane.mPullListView.performItemClick(null, 2, 0);
		// Position 2 is item 1 once the header row is left out, here the second show.
		assertEquals("城市之光", pane.clicked);
	}

	public static class Pane extends FragmentVolleyPagePull<String> {
		String clicked;

		@Override
		protected List<String> loadData(String json) {
			return FragmentVolleyListTest.names(json);
		}

		@Override
		protected void onPullItemClick(AdapterView<?> parent, View view, int position, long id) {
			clicked = getItem(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return SingleFragmentActivityTest.row(parent, getItem(position));
		}

		@Override
		protected String getRequestUrl() {
			// mPageIndex and mPageCount go straight into the query, so each request asks for one
			// page by its offset and size.
			return SHOWS + "&offset=" + mPageIndex + "&limit=" + mPageCount;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			// Set before the first request URL is built.
			mPageCount = 2;
			return inflater.inflate(R.layout.include_listview_pull, container, false);
		}
	}
}
