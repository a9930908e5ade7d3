/*
 * Exercises SearchActivity's on-screen keyboard. Each key edits the text in search_key, and a
 * non-empty key runs a search whose results fill the grid. A result click opens
 * VideoDetailActivity. Back first deletes one character at a time and leaves the screen only once
 * the key is empty. press() clicks a key by its label and polls the fragment's isLoadOver flag, so
 * assertions read settled results.
 */
package com.tordevia.iptv.ui.other;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.Screens;
import com.tordevia.iptv.ui.movie.VideoDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private SearchActivity mSearch;
	private GridView mKeyboard, mResults;

	private void open() {
		ContentServer.start();
		mSearch = Robolectric.buildActivity(SearchActivity.class).setup().get();
		mKeyboard = (GridView) mSearch.findViewById(R.id.keyboard);
		mResults = (GridView) mSearch.findViewById(android.R.id.list);
		Screens.settle(300);
	}

	// presses the on-screen key with this label and lets the search finish (a key pressed while
	// one runs starts none)
	private String press(String label) {
		// Every keyboard item equal to the label is clicked; a label missing from the keyboard
		// clicks nothing.
		for (int i = 0; i < mKeyboard.getAdapter().getCount(); i++)
			if (label.equals(mKeyboard.getAdapter().getItem(i)))
				mKeyboard.performItemClick(mKeyboard.getChildAt(i), i, 0);
		// i == 0 forces at least one settle even when isLoadOver is already true. After that it
		// waits in 50 ms steps, at most 100 of them, about five seconds in all.
		for (int i = 0; i < 100 && (i == 0 || !(Boolean) ReflectionHelpers.getField(mSearch.getFragment(), "isLoadOver")); i++)
			Screens.settle(50);
		return typed();
	}

	private String typed() {
		return ((TextView) mSearch.findViewById(R.id.search_key)).getText().toString();
	}

	@Test
	public void keyboardSearchesEachEditAndResultOpensDetail() {
		open();
		String space = mSearch.getString(R.string.key_space), del = mSearch.getString(R.string.key_del);
		StringBuilder keys = new StringBuilder();
		for (int i = 0; i < mKeyboard.getAdapter().getCount(); i++)
			keys.append(mKeyboard.getAdapter().getItem(i)).append(',');
		// The order is the letters, then the digits, then the space and delete labels taken from
		// resources, each followed by a comma.
		assertEquals("A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,0,1,2,3,4,5,6,7,8,9," + space + "," + del + ",", keys.toString());

		assertEquals("E", press("E"));
		// The space stays in the key, so "E " and then "E G" are sent as typed.
		assertEquals("E ", press(space));
		assertEquals(asList("长城", "少年包公"), Screens.texts(mResults));
		assertEquals("E G", press("G"));
		assertEquals(asList("长城"), Screens.texts(mResults));
		assertEquals("E ", press(del));
		assertEquals(asList("长城", "少年包公"), Screens.texts(mResults));

		// Position 1 is the second result, which must open detail for vid s2003 in the "show"
		// category.
		mResults.performItemClick(mResults.getChildAt(1), 1, 0);
		Intent detail = shadowOf(mSearch).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("s2003", detail.getStringExtra("vid"));
		assertEquals("show", detail.getStringExtra("category"));
	}

	@Test
	public void emptyKeySendsNoRequestDeleteOnEmptyDoesNothingAndBackDeletesThenLeaves() {
		open();
		String del = mSearch.getString(R.string.key_del);
		assertEquals(0, mResults.getCount());
		// Delete on an empty key leaves it empty.
		assertEquals("", press(del));
		assertEquals("A", press("A"));
		// The key "A" matches six videos.
		assertEquals(6, mResults.getCount());
		// the server would answer an empty key with every video
		assertEquals("", press(del));
		// Deleting back to empty must clear the grid rather than send an empty key.
		assertEquals(0, mResults.getCount());

		press("A");
		assertEquals("AB", press("B"));
		// Each back press removes the last character, and the screen finishes only on the press
		// after the key is empty.
		mSearch.onBackPressed();
		assertEquals("A", typed());
		mSearch.onBackPressed();
		assertEquals("", typed());
		assertFalse(mSearch.isFinishing());
		mSearch.onBackPressed();
		assertTrue(mSearch.isFinishing());
	}
}
