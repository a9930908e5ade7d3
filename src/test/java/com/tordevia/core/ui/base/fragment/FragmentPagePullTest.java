/*
 * Checks the paged pull-to-refresh list: a refresh shows the header with its progress bar until
 * the load is done, then hides the header above the list again. Item clicks reach onPullItemClick
 * with the header row not counted.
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
public class FragmentPagePullTest {

	public static class Pane extends FragmentPagePull<String> {
		int clicked = -1;

		@Override
		protected void onPullItemClick(AdapterView<?> parent, View view, int position, long id) {
			clicked = position;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			return inflater.inflate(R.layout.include_listview_pull, container, false);
		}

		@Override
		protected List<String> onPaged(int pageIndex, int pageCount) {
			// A fresh offsets list on each call, because this test never looks at the offsets
			// asked for.
			return FragmentPageTest.page(new ArrayList<Integer>(), pageIndex, pageCount);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return SingleFragmentActivityTest.row(parent, getItem(position));
		}
	}

	@Test
	public void refreshShowsTheHeaderAndItemClicksSkipIt() {
		Pane pane = SingleFragmentActivityTest.loaded(Pane.class, 200);
		View head = (View) pane.mPullListView.findViewById(R.id.head_contentLayout).getParent();
		pane.refresh();
		assertEquals(0, head.getPaddingTop());
		assertTrue(head.findViewById(R.id.head_progressBar).isShown());
		Screens.settle(200);
		// After the load, the header's top padding is negative again and its progress bar is gone.
		assertTrue(head.getPaddingTop() < 0);
		assertFalse(head.findViewById(R.id.head_progressBar).isShown());
		assertEquals(FragmentPageTest.DATA, pane.mObjects);

		// Position 0 is the header row, so no click reaches the pane; position 2 arrives as item
		// 1.
		pane.mPullListView.performItemClick(null, 0, 0);
		assertEquals(-1, pane.clicked);
		pane.mPullListView.performItemClick(null, 2, 0);
		assertEquals(1, pane.clicked);
	}
}
