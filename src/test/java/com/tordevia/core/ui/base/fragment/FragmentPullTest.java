/*
 * Checks FragmentPull's pull-to-refresh. A drag short of the threshold springs the header back
 * without loading. A drag past it shows the refreshing header and reloads through loadData, then
 * hides the header with the last-updated text filled in. Item clicks skip the header row. pull is
 * reused by the Volley pull test.
 */
package com.tordevia.core.ui.base.fragment;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.tordevia.Screens;
import com.tordevia.core.R;
import com.tordevia.core.ui.base.SingleFragmentActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentPullTest {

	/** Presses at y 10, drags down by dy and lets go. */
	public static void pull(View list, int dy) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Moves in steps of dy / 4, so dy must be at least 4; with dy 100 the moves land at y 10,
		// 35, 60, 85 and 110.
		for (int y = 10; y <= 10 + dy; y += dy / 4)
			list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
	}

	@Test
	public void pullPastTheHeaderRefreshesAndItemClicksSkipTheHeader() {
		Pane pane = SingleFragmentActivityTest.loaded(Pane.class, 200);
		assertEquals(1, pane.getCount());
		View head = (View) pane.mListView.findViewById(R.id.head_contentLayout).getParent();
		TextView tips = (TextView) head.findViewById(R.id.head_tipsTextView);
		// The header's height, read from the negative top padding that keeps it hidden.
		int h = -head.getPaddingTop();
		assertTrue(h > 0);

		// The refresh threshold lies between 2h - 8 and 2h + 8 of finger travel, so this pull and
		// the next fall on either side of it.
		pull(pane.mListView, 2 * h - 8);
		Screens.settle(200);
		assertEquals(1, pane.getCount());
		assertEquals(-h, head.getPaddingTop());

		pull(pane.mListView, 2 * h + 8);
		assertEquals(0, head.getPaddingTop());
		assertEquals("正在刷新...", tips.getText().toString());
		Screens.settle(200);
		// loadData returns one more copy on each call, so a count of 2 proves that exactly one
		// more load happened.
		assertEquals(2, pane.getCount());
		assertEquals(-h, head.getPaddingTop());
		assertEquals("下拉刷新", tips.getText().toString());
		assertTrue(((TextView) head.findViewById(R.id.head_lastUpdatedTextView)).getText().length() > 0);

		// Position 2 is the second item once the header row is left out, so onPullItemClick gets
		// 1.
		pane.mListView.performItemClick(null, 2, 0);
		assertEquals(1, pane.clicked);
	}

	public static class Pane extends FragmentPull<String> {
		int loads, clicked = -1;

		@Override
		protected List<String> loadData() {
			return Collections.nCopies(++loads, "第" + loads + "次");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			return inflater.inflate(R.layout.include_listview_pull, container, false);
		}

		@Override
		protected void onPullItemClick(AdapterView<?> parent, View view, int position, long id) {
			clicked = position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return SingleFragmentActivityTest.row(parent, getItem(position));
		}
	}
}
