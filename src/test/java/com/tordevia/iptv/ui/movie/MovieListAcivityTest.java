/*
 * Builds MovieListAcivity through Robolectric's full setup and checks that its pager starts on
 * page 0 of ten. After a jump to the last page, the fragment manager must hold movie-list
 * fragments whose "position" arguments cover both ends of the pager.
 */
package com.tordevia.iptv.ui.movie;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.callador.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MovieListAcivityTest {

	@Test
	public void opensWithPagerOfTenPages() {
		MovieListAcivity screen = Robolectric.buildActivity(MovieListAcivity.class).setup().get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		assertEquals(10, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// Only positions 0, 1, 8 and 9 must be present after this jump, so containsAll tolerates
		// any other pages still attached.
		pager.setCurrentItem(9);
		List<Integer> positions = new ArrayList<Integer>();
		for (Fragment page : screen.getSupportFragmentManager().getFragments())
			if (page instanceof MovieListAcivity.FragmentMovieList)
				positions.add(page.getArguments().getInt("position"));
		// Passing the collected positions as the message shows them when the check fails.
		assertTrue(positions.toString(), positions.containsAll(Arrays.asList(0, 1, 8, 9)));
	}
}
