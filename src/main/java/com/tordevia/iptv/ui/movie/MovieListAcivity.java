/*
 * Builds a swipeable screen of ten movie-list pages. onCreate finds the pager and loading view,
 * then fills the pager with a fixed adapter whose pages are FragmentMovieList instances keyed by
 * their position. load() sends one GET through the application's shared Volley queue with entry_id
 * in the query. It logs a click event when a body arrives, and shows a failure toast when the body
 * is null or the request fails.
 */
package com.tordevia.iptv.ui.movie;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.callador.tv.R;
import com.tordevia.core.log.Logger;
import com.tordevia.core.ui.base.fragment.FragmentList;
import com.tordevia.core.utils.ToastUtils;
import com.tordevia.iptv.IPTVApplication;
import com.tordevia.iptv.po.POMovie;
import com.tordevia.iptv.ui.base.BaseActivity;

import java.util.List;

import org.json.JSONObject;

public class MovieListAcivity extends BaseActivity {
	private ViewPager mViewPager;
	private View mLoadingView;
	private int entry_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mLoadingView = findViewById(R.id.loading);
		// This must run after mViewPager is assigned above, because the adapter is set directly on
		// it.
		initPageAdapter();
	}

	private void load() {
		// The query carries entry_id exactly as it is, plus a fixed relative_entries count. Volley
		// delivers both listeners on the main thread, so they can show toasts directly.
		IPTVApplication.getVolley().add(new JsonObjectRequest(Request.Method.GET, "http://www.verycd.com/api/v2/base/entry?entry_id=" + entry_id + "&relative_entries=7", null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject resp) {
				// A null body is treated as a failure and gets the same toast as a network error.
				if (resp != null) {
					Logger.onEvent(MovieListAcivity.this.getApplicationContext(), "click_detail");
				} else {
					ToastUtils.showLongToast(R.string.maybe_know_load_failed);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.showLongToast(R.string.maybe_know_load_failed);
				Logger.e(error);
			}
		}));
	}

	private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
		};
	};

	private void initPageAdapter() {
		// FragmentPagerAdapter keeps created fragments in the support FragmentManager, so getItem
		// runs only the first time a page is needed.
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return FragmentMovieList.instantiate(position);
			}

			@Override
			public int getCount() {
				// The page count is fixed at ten, so positions run from 0 to 9.
				return 10;
			}
		});
	}

	public static final class FragmentMovieList extends FragmentList<POMovie> {
		/**
		 * The position goes into the arguments Bundle so it is kept when the system re-creates the
		 * fragment.
		 */
		public static FragmentMovieList instantiate(int position) {
			FragmentMovieList f = new FragmentMovieList();

			Bundle args = new Bundle();
			args.putInt("position", position);
			f.setArguments(args);

			return f;
		}

		@Override
		protected List<POMovie> loadData() {

			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
	}

}
