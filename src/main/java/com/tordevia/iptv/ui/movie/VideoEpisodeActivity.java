/*
 * Lists the episodes of a show in pages of ten. Each time the screen resumes, an AsyncTask fetches
 * the episode list for category and vid and finds the index of the saved last-watched episode. On
 * the main thread it swaps in the new list and position, then builds one radio tab per page and a
 * FragmentPagerAdapter. Tabs and pager stay in step: checking a tab moves the pager, and selecting
 * a page checks the tab at the same index. Each FragmentEpisode copies its slice of ten from the
 * activity's mEpisodeList and focuses the current episode when that episode falls in its range.
 * Tapping an episode starts the player with its URL and the raw episode JSON.
 */
package com.tordevia.iptv.ui.movie;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.core.log.Logger;
import com.tordevia.core.preference.PreferenceUtils;
import com.tordevia.core.ui.base.fragment.FragmentList;
import com.tordevia.core.utils.ConvertToUtils;
import com.github.kevinsawicki.http.HttpRequest;
import com.tordevia.core.utils.StringUtils;
import com.tordevia.core.utils.ToastUtils;
import com.tordevia.iptv.ui.base.BaseActivity;
import com.tordevia.iptv.ui.help.VideoHelper;
import com.tordevia.iptv.ui.view.FocusRadioButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoEpisodeActivity extends BaseActivity {
	/**
	 * These defaults are replaced in onCreate by the intent extras, and a missing extra gives
	 * null.
	 */
	private String category = "show", vid = "5", zhname = "";
	private RadioGroup mRadioGroup;
	protected ViewPager mViewPager;
	private ArrayList<Episode> mEpisodeList = new ArrayList<Episode>();
	private int mCurrentEpisodePosition = 0;

	private String mJson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_episode);
		category = getIntent().getStringExtra("category");
		vid = getIntent().getStringExtra("vid");
		zhname = getIntent().getStringExtra("cname");

		mRadioGroup = (RadioGroup) findViewById(R.id.main_radio);
		mViewPager = (ViewPager) findViewById(R.id.pager);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetching on every resume reloads the list and re-reads the saved episode each time the
		// screen comes back into view.
		loadData();
	}

	private void loadData() {
		new AsyncTask<Void, Void, Boolean>() {
			// Filled here and handed over in onPostExecute, so the pages never read a list that
			// changes.
			private ArrayList<Episode> list = new ArrayList<Episode>();
			// This starts from the current position, so that position is kept when no fetched
			// episode matches the saved one.
			private int position = mCurrentEpisodePosition;

			@Override
			protected Boolean doInBackground(Void... params) {
				// The last-watched episode number is read per show under the key "show_vid_" plus
				// vid, with 0 as the default.
				int currentEpisode = PreferenceUtils.getIntProcess("show_vid_" + vid, 0);
				HttpRequest request = HttpRequest.get(String.format("http://tv1.media-host.example/tvdramalist.php?catalog=%s&id=%s", category, vid));
				try {
					String body = request.acceptGzipEncoding().uncompress(true).connectTimeout(5000).readTimeout(5000).body();
					if (!StringUtils.isEmpty(body)) {
						JSONObject jsonData = new JSONObject(body);
						if (jsonData != null) {
							JSONArray array = jsonData.optJSONArray("episode_list");
							mJson = array.toString();
							if (array != null) {
								for (int i = 0, j = array.length(); i < j; i++) {
									JSONObject item = array.optJSONObject(i);
									int episode = item.optInt("episode");
									// Matching is on the episode number, and position records the
									// array index. If several entries match, the last one wins.
									// For example, episode 12 stored at index 11 gives position
									// 11.
									if (episode == currentEpisode) {
										position = i;
									}
									list.add(new Episode(episode, i, item.optString("url")));
								}
								return true;
							}
						}
					}
				} catch (Exception ex) {
					Logger.e(ex);
				}
				return false;
			};

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					mEpisodeList = list;
					mCurrentEpisodePosition = position;
					findViewById(R.id.loading).setVisibility(View.GONE);
					initRadioGroup();
					// The tabs are built before the adapter and the listener, because
					// onPageSelected looks tabs up by child index.
					initPageAdapter();
					mViewPager.setOnPageChangeListener(mOnPageChangeListener);
					// Ten episodes per page, so position 23 opens page 2, which holds list indices
					// 20 to 29.
					int pageIndex = mCurrentEpisodePosition / 10;
					mViewPager.setCurrentItem(pageIndex);
					// The pager reports no change for the page it already shows, so its tab is checked
					// here.
					mOnPageChangeListener.onPageSelected(pageIndex);
					Logger.e("[VideoEpisodeActivity]Episode:" + mCurrentEpisodePosition + " CurrentItem:" + mViewPager.getCurrentItem() + " vid:" + vid);
				} else {
					ToastUtils.showToast(com.tordevia.core.R.string.checknetwork);
				}
			};
		}.execute();
	}

	// One tab per group of ten episodes; the tag holds the page index.
	private void initRadioGroup() {
		mRadioGroup.removeAllViews();
		// i is the first list index of the next tab and j is its page index. The loop returns once
		// i reaches the list size.
		for (int i = 0, j = 0;;) {
			int start = i;
			// count is the number of episodes on this tab. With 23 episodes the tabs read "1 - 10",
			// "11 - 20" and "21 - 23".
			int count = (start + 10) >= mEpisodeList.size() ? mEpisodeList.size() - start : 10;
			FocusRadioButton radioButton = (FocusRadioButton) LayoutInflater.from(this).inflate(R.layout.view_tab_radio, null);
			radioButton.setText(String.format("%d\t-\t%d", start + 1, start + count));
			radioButton.setTag(j++);
			radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked && !isFinishing()) {
						// The tag holds an Integer, so it is read back through its text. The
						// isFinishing check stops the pager from moving while the activity closes.
						int pageIndex = ConvertToUtils.toInt(buttonView.getTag().toString());
						mViewPager.setCurrentItem(pageIndex);
					}
				}
			});
			mRadioGroup.addView(radioButton);
			i += count;
			if (i >= mEpisodeList.size()) {
				return;
			}
		}
	}

	private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Child index equals page index because the tabs are added in page order. A position
			// with no matching tab is ignored.
			View v = mRadioGroup.getChildAt(position);
			if (v != null && v instanceof RadioButton) {
				((RadioButton) v).setChecked(true);
			}
		}
	};

	private void initPageAdapter() {
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Each page receives its first list index, position * 10, and a size of 10. The
				// last page is clipped to the list size in loadData.
				return FragmentEpisode.instantiate(position * 10, 10, category, vid, zhname, mJson, mCurrentEpisodePosition);
			}

			@Override
			public int getCount() {
				// Rounds up: 23 episodes give 2 + 1 = 3 pages, and 20 give exactly 2.
				int count = mEpisodeList.size() / 10;
				if ((mEpisodeList.size() % 10) > 0) {
					count = count + 1;
				}
				return count;
			}
		});
	}

	/**
	 * episode is the number from the JSON, index is the entry's place in the fetched list, and url
	 * is what the player opens.
	 */
	public static class Episode {
		public int index, episode;
		public String url;

		public Episode(int episode, int index, String url) {
			this.index = index;
			this.url = url;
			this.episode = episode;
		}
	}

	public static final class FragmentEpisode extends FragmentList<Episode> implements AdapterView.OnItemClickListener {
		private String category, vid, cname;
		private int firstIndex, pageSize;
		protected int mGridSpace;

		/**
		 * index is a list index, not a page number, even though it is stored under "pageIndex".
		 * pageSize is stored under "pageCount".
		 */
		public static FragmentEpisode instantiate(int index, int pageSize, String category, String vid, String cname, String json, int currentPosition) {
			FragmentEpisode f = new FragmentEpisode();

			Bundle args = new Bundle();
			args.putInt("pageIndex", index);
			args.putInt("pageCount", pageSize);
			args.putString("category", category);
			args.putString("vid", vid);
			args.putString("json", json);
			args.putString("cname", cname);
			args.putInt("episode", currentPosition);
			f.setArguments(args);

			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_episode, container, false);
		}

		private String mJson;

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// The current list position is read from the activity, because the pager keeps its pages
			// when the list is reloaded on resume.
			currentPosition = ((VideoEpisodeActivity) getActivity()).mCurrentEpisodePosition;
			firstIndex = getArguments().getInt("pageIndex");
			pageSize = getArguments().getInt("pageCount");
			category = getArguments().getString("category");
			cname = getArguments().getString("cname");
			vid = getArguments().getString("vid");
			mJson = getArguments().getString("json");
			mListView.setOnItemClickListener(this);
			refresh();
		}

		/**
		 * Copies the slice [firstIndex, firstIndex + pageSize) from the activity's list, clipped to
		 * its size. Without an activity the page is empty.
		 */
		protected List<Episode> loadData() {
			List<Episode> episodeList = new ArrayList<VideoEpisodeActivity.Episode>();
			VideoEpisodeActivity activity = (VideoEpisodeActivity) getActivity();
			if (activity != null) {
				for (int i = this.firstIndex, j = this.firstIndex + this.pageSize; i < j; i++) {
					if (i < activity.mEpisodeList.size()) {
						episodeList.add(activity.mEpisodeList.get(i));
					}
				}
			}
			return episodeList;
		}

		@Override
		protected void onComplate(List<Episode> mTempValues, String errorMsg) {
			super.onComplate(mTempValues, errorMsg);
			if (isAdded()) {
				int min = this.firstIndex;
				int max = this.firstIndex + this.pageSize;
				Logger.e("[VideoEpisodeActivity]onComplate...episode:" + currentPosition + " min:" + min + " max:" + max + " pageCount:" + pageSize + " pageIndex:" + firstIndex);
				// Only the page whose range holds currentPosition takes focus. For example,
				// position 23 on the page starting at 20 selects row 3.
				if (currentPosition >= min && currentPosition < max) {
					int selection = (currentPosition - min);
					// Clamping keeps the selection within the rows actually loaded when the last
					// page holds fewer than ten.
					if (selection < 0) {
						selection = 0;
					} else if (selection >= mTempValues.size()) {
						selection = mTempValues.size() - 1;
					}
					mListView.requestFocus();
					mListView.setSelection(selection);
					Logger.e("[VideoEpisodeActivity]onComplate...selection:" + selection);
				}
			}
		}

		private int currentPosition;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_episode, null);
				holder = new ViewHolder(convertView);
				// Each new cell is a third of the list's height minus mGridSpace, so three rows
				// fill the visible height.
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mListView.getHeight() / 3 - mGridSpace));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Episode item = getItem(position);
			// The cell shows the episode number from the JSON, not the list index.
			holder.title.setText(item.episode + "");

			return convertView;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(getActivity(), VideoHelper.getVideoActivity());
			Episode item = getItem(position);
			intent.setData(Uri.parse(item.url));
			intent.putExtra("episodeIndex", item.episode);
			intent.putExtra("category", category);
			intent.putExtra("type", "show");
			// The player receives the whole episode array as JSON text along with this episode's
			// number, so it has the full episode list and not only this URL.
			intent.putExtra("json", mJson);
			intent.putExtra("vid", vid);
			intent.putExtra("displayName", cname);
			// Like the detail screen, this starts from the activity with request code 9999, so the
			// result goes to the activity.
			getActivity().startActivityForResult(intent, 9999);
		}

		public static class ViewHolder {
			public TextView title;

			public ViewHolder(View view) {
				title = (TextView) view.findViewById(R.id.title);

			}
		}
	}
}
