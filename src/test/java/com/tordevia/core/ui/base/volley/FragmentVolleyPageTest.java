/*
 * Checks FragmentVolleyPage against ContentServer. Footer clicks fetch pages of mPageCount items
 * by offset until a short page, and refresh starts again from the first page with the footer back.
 * A reply with no items empties the list and shows mNothing.
 */
package com.tordevia.core.ui.base.volley;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevia.Screens;
import com.tordevia.core.R;
import com.tordevia.core.ui.base.SingleFragmentActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentVolleyPageTest {

	@Test
	public void footerFetchesTheNextPagesUntilAShortOne() {
		server.ContentServer.start();
		Pane pane = SingleFragmentActivityTest.loaded(Pane.class, 800);
		assertEquals(List.of("长城", "海上明月", "山路"), pane.mObjects);
		assertEquals(1, pane.mListView.getFooterViewsCount());

		pane.mFooterLinearLayout.performClick();
		Screens.settle(500);
		// Both pages of three were full, so the footer stays.
		assertEquals(List.of("长城", "海上明月", "山路", "星际归途", "大宅门", "城市之光"), pane.mObjects);
		assertEquals(1, pane.mListView.getFooterViewsCount());
		pane.refresh();
		Screens.settle(500);
		assertEquals(3, pane.getCount());
		assertEquals(1, pane.mListView.getFooterViewsCount());

		for (int i = 0; i < 2; i++) {
			pane.mFooterLinearLayout.performClick();
			Screens.settle(500);
		}
		// The third page held only one item, so the footer went and seven rows are loaded.
		assertEquals("少年包公", pane.getItem(6));
		assertEquals(7, pane.mListView.getAdapter().getCount());
		assertEquals(0, pane.mListView.getFooterViewsCount());

		// after a footer, a short refresh ends paging and an empty one empties the list
		pane.refresh();
		Screens.settle(500);
		pane.catalog = "&catalog=show";
		// Asking four per page where only three shows come back makes the refresh short.
		pane.mPageCount = 4;
		pane.refresh();
		Screens.settle(500);
		assertEquals(List.of("大宅门", "城市之光", "少年包公"), pane.mObjects);
		assertEquals(0, pane.mListView.getFooterViewsCount());
		pane.catalog = "&catalog=none";
		pane.refresh();
		Screens.settle(500);
		assertEquals(0, pane.getCount());
		assertTrue(pane.mNothing.isShown());
	}

	public static class Pane extends FragmentVolleyPage<String> {
		String catalog = "";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			mPageCount = 3;
			return inflater.inflate(R.layout.include_listview, container, false);
		}

		@Override
		protected List<String> loadData(String json) {
			return FragmentVolleyListTest.names(json);
		}

		@Override
		protected String getRequestUrl() {
			// catalog is appended after offset and limit, so changing it narrows the same paged
			// query.
			return "http://api.example/pagination.php?offset=" + mPageIndex + "&limit=" + mPageCount + catalog;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return SingleFragmentActivityTest.row(parent, getItem(position));
		}
	}
}
