/*
 * Runs a TV search screen where a grid keyboard builds the query in a text view and matching
 * movies are shown in a list. Each key press or back press edits the text, copies it into mKey and
 * calls refresh. loadData sends the encoded key to a remote search service and parses the JSON
 * "result" array into POMovie entries. getView draws each movie as a poster with its name.
 * Clicking a result opens VideoDetailActivity with its category and vid.
 */
package com.tordevia.iptv.ui.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.core.log.Logger;
import com.tordevia.core.ui.base.SingleFragmentActivity;
import com.tordevia.core.ui.base.fragment.FragmentList;
import com.tordevia.core.utils.StringUtils;
import com.tordevia.iptv.api.BaseAPI;
import com.tordevia.iptv.po.POMovie;
import com.tordevia.iptv.ui.movie.VideoDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends SingleFragmentActivity {

	@Override
	protected Fragment onCreatePane() {
		// The activity hosts a single FragmentSearch pane.
		return new FragmentSearch();
	}

	/**
	 * List fragment of POMovie search results that also handles clicks on those results.
	 */
	public static final class FragmentSearch extends FragmentList<POMovie> implements OnItemClickListener {
		ArrayAdapter<String> mKeyArrayAdapter;
		TextView mSearchKeyView;
		/**
		 * Current query, copied from the text view after each edit; it is null until the first
		 * edit, and loadData tests it with StringUtils.isEmpty.
		 */
		String mKey;
		String mKeySpace;
		String mKeyDel;
		private GridView mKeyboardGridView;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Labels for the two special keys are read here, before fillKeyboard adds them, and
			// the key listener compares against them to tell them apart from ordinary characters.
			mKeySpace = getString(R.string.key_space);
			mKeyDel = getString(R.string.key_del);
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.activity_search, container, false);
		}

		@Override
		public void onViewCreated(View v, Bundle savedInstanceState) {
			super.onViewCreated(v, savedInstanceState);
			mListView.setOnItemClickListener(this);
			mSearchKeyView = (TextView) v.findViewById(R.id.search_key);
			mKeyboardGridView = (GridView) v.findViewById(R.id.keyboard);
			this.fillKeyboard();
			this.refresh();
		}

		private void fillKeyboard() {
			ArrayList<String> keys = new ArrayList<String>();
			// Builds 38 keys in order: 26 letters, then 10 digits, then space and delete.
			for (char i = 'A', j = 'Z'; i <= j; i++)
				keys.add(String.valueOf(i));
			for (int i = 0; i < 10; i++)
				keys.add(String.valueOf(i));

			keys.add(mKeySpace);
			keys.add(mKeyDel);
			mKeyArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_demand_category, keys);
			mKeyboardGridView.setAdapter(mKeyArrayAdapter);
			mKeyboardGridView.setOnItemClickListener(mKeyOnItemClickListener);
		}

		private OnItemClickListener mKeyOnItemClickListener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String key = mKeyArrayAdapter.getItem(position);
				// Space appends a literal blank. Delete drops the last character; on empty text it
				// returns before mKey changes, so no refresh happens.
				if (mKeySpace.equals(key)) {
					mSearchKeyView.append(" ");
				} else if (mKeyDel.equals(key)) {
					String keys = mSearchKeyView.getText().toString();
					if (keys.length() <= 0)
						return;
					mSearchKeyView.setText(keys.substring(0, keys.length() - 1));
				} else {
					mSearchKeyView.append(key);
				}

				// mKey is read back from the view so it matches what is shown, e.g. A, B, then
				// delete leaves "A".
				mKey = mSearchKeyView.getText().toString();
				refresh();
			}
		};

		@Override
		public boolean onBackPressed() {
			// Back removes one character while any remain, searches again and reports it handled;
			// on empty text it returns false so the activity handles back.
			String keys = mSearchKeyView.getText().toString();
			if (keys.length() > 0) {
				mSearchKeyView.setText(keys.substring(0, keys.length() - 1));
				mKey = mSearchKeyView.getText().toString();
				refresh();
				return true;
			}

			return false;
		}

		@Override
		protected List<POMovie> loadData() {
			ArrayList<POMovie> result;
			// An empty query returns an empty list without any network request.
			if (StringUtils.isEmpty(mKey)) {
				result = new ArrayList<POMovie>(0);
			} else {
				result = new ArrayList<POMovie>();
				// The key is URL-encoded, so "AB C" is sent as AB%20C.
				String body = BaseAPI.getRequestString("http://tv1.search-host.example/search.php?key=" + Uri.encode(mKey), null);
				Logger.e("[SearchActvity]http://tv1.search-host.example/search.php?key=" + mKey);
				if (!StringUtils.isEmpty(body)) {
					try {
						JSONObject json = new JSONObject(body);
						// A missing or non-array "result" gives null and an empty list; missing
						// item fields become empty strings through optString.
						JSONArray list = json.optJSONArray("result");
						if (list != null) {
							int j = list.length();
							for (int i = 0; i < j; i++) {
								JSONObject item = list.optJSONObject(i);
								POMovie movie = new POMovie();
								movie.cname = item.optString("zhname");
								movie.ename = item.optString("enname");
								movie.thumbnail = item.optString("poster");
								movie.vid = item.optString("vid");
								movie.category = item.optString("type");
								result.add(movie);
							}
						}
					} catch (Exception e) {
						// Any parse failure sets mErrorMsg, and movies parsed before the failure
						// stay in the returned list.
						mErrorMsg = getString(R.string.maybe_know_load_failed);
					}
				}
			}
			return result;
		}

		/**
		 * Holds one cell's poster and title views so recycled cells skip findViewById.
		 */
		public static class ViewHolder {
			public ImageView icon;
			public TextView title;

			public ViewHolder(View convertView) {
				icon = (ImageView) convertView.findViewById(R.id.icon);
				title = (TextView) convertView.findViewById(R.id.title);
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_movie, null);
				holder = new ViewHolder(convertView);

				// New cells fill the width and take the list view's current height.
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, mListView.getHeight()));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			POMovie item = getItem(position);
			// Posters load only when mImageFetcher is set; otherwise only the title is filled in.
			if (mImageFetcher != null) {
				mImageFetcher.loadImage(item.thumbnail, holder.icon);
			}
			holder.title.setText(item.cname);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

			Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
			// The detail screen receives the result's category and vid as extras.
			intent.putExtra("category", getItem(position).category);
			intent.putExtra("vid", getItem(position).vid);
			startActivity(intent);

		}
	}
}
