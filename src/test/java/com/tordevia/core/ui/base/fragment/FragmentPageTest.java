/*
 * Checks FragmentPage's footer paging: each footer click asks onPaged for the next offset and
 * appends that page, and a page shorter than mPageCount removes the footer. Refresh starts again
 * at offset 0 and brings the footer back. Pane records each offset asked for and can shrink the
 * data through size, while page serves slices of DATA.
 */
package com.tordevia.core.ui.base.fragment;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.tordevia.Screens;
import com.tordevia.core.R;
import com.tordevia.core.ui.base.SingleFragmentActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentPageTest {
	static final List<String> DATA = List.of("a", "b", "c", "d", "e", "f", "g");

	/** The callers' data: the seven items from the offset asked for, which is noted. */
	static List<String> page(List<Integer> offsets, int index, int count) {
		offsets.add(index);
		// Both ends are clamped to 7, so an offset past the data gives an empty page; index 6 with
		// count 3 gives only "g".
		return new ArrayList<String>(DATA.subList(Math.min(index, 7), Math.min(index + count, 7)));
	}

	@Test
	public void footerPagesOnUntilAShortPageAndRefreshStartsAtZero() {
		Pane pane = SingleFragmentActivityTest.loaded(Pane.class, 200);
		// mPageCount is 3 and size 7, so the first load asked offset 0 for min(3, 7) = 3 items, a
		// full page.
		assertEquals(3, pane.getCount());
		assertEquals(1, pane.mListView.getFooterViewsCount());

		pane.mFooterLinearLayout.performClick();
		Screens.settle(200);
		assertEquals(List.of(0, 3), pane.offsets);
		assertEquals(DATA.subList(0, 6), pane.mObjects);
		assertEquals(1, pane.mListView.getFooterViewsCount());
		pane.refresh();
		Screens.settle(200);
		assertEquals(1, pane.mListView.getFooterViewsCount());

		pane.mFooterLinearLayout.performClick();
		Screens.settle(200);
		pane.mFooterLinearLayout.performClick();
		Screens.settle(200);
		// The third page asks offset 6 for min(3, 7 - 6) = 1 item; that page is short, so the
		// footer goes and seven rows remain.
		assertEquals(List.of(0, 3, 0, 3, 6), pane.offsets);
		assertEquals(7, pane.mListView.getAdapter().getCount());
		assertEquals(0, pane.mListView.getFooterViewsCount());
		pane.refresh();
		Screens.settle(200);
		assertEquals(DATA.subList(0, 3), pane.mObjects);
		assertEquals(1, pane.mListView.getFooterViewsCount());

		// a short refresh ends paging, an empty one empties the list
		pane.size = 2;
		// With size 2 the refresh asks offset 0 for min(3, 2) = 2 items, short of 3; with size 0
		// it then asks for none.
		pane.refresh();
		Screens.settle(200);
		assertEquals(DATA.subList(0, 2), pane.mObjects);
		assertEquals(0, pane.mListView.getFooterViewsCount());
		pane.size = 0;
		pane.refresh();
		Screens.settle(200);
		assertEquals(0, pane.getCount());
		assertTrue(pane.mNothing.isShown());
	}

	public static class Pane extends FragmentPage<String> {
		final List<Integer> offsets = new ArrayList<Integer>();
		int size = 7;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			// Set here, before the pane's first load.
			mPageCount = 3;
			return inflater.inflate(R.layout.include_listview, container, false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return SingleFragmentActivityTest.row(parent, getItem(position));
		}

		@Override
		protected List<String> onPaged(int pageIndex, int pageCount) {
			return page(offsets, pageIndex, Math.min(pageCount, size - pageIndex));
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	}
}
