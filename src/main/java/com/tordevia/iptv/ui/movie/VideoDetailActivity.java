/*
 * Shows the details of one video together with a grid of recommended videos. The fragment reads
 * category and vid from its arguments and calls refresh(). loadData fetches the detail JSON,
 * stores the main entry in mMovie and returns the "recommend" items as the list data. onComplate
 * then reveals and fills the header views from mMovie and moves focus according to the category.
 * Clicks play the video, open the episode list, show the summary in a bottom dialog, or open
 * another detail screen for a recommendation.
 */
package com.tordevia.iptv.ui.movie;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.core.log.Logger;
import com.tordevia.core.ui.base.SingleFragmentActivity;
import com.tordevia.core.ui.base.fragment.FragmentList;
import com.tordevia.core.utils.DeviceUtils;
import com.github.kevinsawicki.http.HttpRequest;
import com.tordevia.core.utils.StringUtils;
import com.tordevia.iptv.po.POMovie;
import com.tordevia.iptv.ui.help.VideoHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoDetailActivity extends SingleFragmentActivity {

	@Override
	protected Fragment onCreatePane() {
		return new FragmentVideoDetail();
	}

	public static final class FragmentVideoDetail extends FragmentList<POMovie> implements View.OnClickListener, AdapterView.OnItemClickListener {
		private String category, vid;
		private ImageView mCover;
		private TextView mName, mPlay, mEpisode, mSummary, mSummaryDetail, mRelativeLabel;
		/**
		 * Set by loadData from the top-level detail JSON, and stays null when the request or
		 * parsing fails. onComplate, the play click and showDetail all check it for null before
		 * use.
		 */
		private POMovie mMovie;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.activity_video_detail, container, false);
		}

		@Override
		public void onViewCreated(View v, Bundle savedInstanceState) {
			super.onViewCreated(v, savedInstanceState);
			category = getArguments().getString("category");
			vid = getArguments().getString("vid");

			mCover = (ImageView) v.findViewById(R.id.cover);
			mName = (TextView) v.findViewById(R.id.name);
			mSummary = (TextView) v.findViewById(R.id.desc);
			mPlay = (TextView) v.findViewById(R.id.play);
			mEpisode = (TextView) v.findViewById(R.id.episode);

			mRelativeLabel = (TextView) v.findViewById(R.id.relative_label);
			mSummaryDetail = (TextView) v.findViewById(R.id.desc_detail);

			mSummaryDetail.setOnClickListener(this);
			v.findViewById(R.id.play).setOnClickListener(this);
			v.findViewById(R.id.episode).setOnClickListener(this);

			mListView.setOnItemClickListener(this);

			// refresh runs last, so the view fields and the list click listener are in place
			// before any result is delivered.
			refresh();
		}

		@Override
		protected List<POMovie> loadData() {
			List<POMovie> result = new ArrayList<POMovie>();
			// category and vid are inserted with %s without encoding. A null value becomes the
			// literal text "null".
			HttpRequest request = HttpRequest.get(String.format("http://tv1.media-host.example/video_detail.php?catalog=%s&vid=%s", category, vid));
			try {
				// The connect and read timeouts are five seconds each. A timeout, an HTTP error or
				// bad JSON throws, is logged below, and leaves mMovie null.
				String body = request.acceptGzipEncoding().uncompress(true).connectTimeout(5000).readTimeout(5000).body();
				if (!StringUtils.isEmpty(body)) {
					JSONObject json = new JSONObject(body);
					if (json != null) {
						mMovie = new POMovie(json);
						// Each "recommend" entry becomes a bare POMovie holding only a name, a
						// poster and a vid. That is enough for a grid cell and for opening its
						// detail.
						JSONArray array = json.optJSONArray("recommend");
						if (array != null) {
							for (int i = 0, j = array.length(); i < j; i++) {
								JSONObject item = array.optJSONObject(i);
								POMovie movie = new POMovie();
								movie.cname = item.optString("zhname");
								movie.thumbnail = item.optString("poster");
								movie.vid = item.optString("vid");
								result.add(movie);
							}
						}
					}
				}
			} catch (Exception ex) {
				Logger.e(ex);
			}
			// Without a main movie the screen gets the network error text and an empty list.
			// isAdded guards getString, which needs the fragment to be attached.
			if (mMovie == null && isAdded()) {
				mErrorMsg = getString(com.tordevia.core.R.string.checknetwork);
				result = new ArrayList<POMovie>(0);
			}
			return result;
		}

		@Override
		protected void onComplate(List<POMovie> mTempValues, String errorMsg) {
			// super runs first so the list is updated. The header is then revealed only when a
			// main movie was loaded.
			super.onComplate(mTempValues, errorMsg);
			if (mMovie != null && isAdded()) {
				mCover.setVisibility(View.VISIBLE);
				mName.setVisibility(View.VISIBLE);
				mSummary.setVisibility(View.VISIBLE);
				mPlay.setVisibility(View.VISIBLE);
				mRelativeLabel.setVisibility(View.VISIBLE);

				if (mImageFetcher != null && !StringUtils.isEmpty(mMovie.thumbnail)) {
					mImageFetcher.loadImage(mMovie.thumbnail, mCover);
				}
				mName.setText(mMovie.cname);
				mSummary.setText(getString(R.string.detail_summary, mMovie.kind, mMovie.actor, mMovie.contents));

				// Movies hide the Episode button and focus Play. Shows hide Play and focus
				// Episode. Any other category keeps Play visible, leaves Episode as the layout has
				// it, and moves no focus.
				if ("movie".equals(mMovie.category)) {
					mEpisode.setVisibility(View.GONE);
					mPlay.requestFocus();
				} else if ("show".equals(mMovie.category)) {
					mEpisode.setVisibility(View.VISIBLE);
					mPlay.setVisibility(View.GONE);
					mEpisode.requestFocus();
				}

				mSummaryDetail.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_movie, null);
				holder = new ViewHolder(convertView);
				// Each new cell is given the list view's full current height.
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mListView.getHeight()));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			POMovie movie = getItem(position);
			if (mImageFetcher != null && !StringUtils.isEmpty(movie.thumbnail)) {
				mImageFetcher.loadImage(movie.thumbnail, holder.icon);
			}
			holder.title.setText(movie.cname);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.play: {
					if (mMovie != null) {
						Intent intent = new Intent(getActivity(), VideoHelper.getVideoActivity());
						intent.setData(Uri.parse(mMovie.url));
						intent.putExtra("category", mMovie.category);
						intent.putExtra("displayName", mMovie.cname);
						// Started from the activity with request code 9999, so any result goes to
						// the activity's onActivityResult, not to this fragment.
						getActivity().startActivityForResult(intent, 9999);
					}
					break;
				}
				case R.id.episode: {
					// This passes the vid from this fragment's arguments, not the vid of mMovie.
					Intent intent = new Intent(getActivity(), VideoEpisodeActivity.class);
					intent.putExtra("category", mMovie.category);
					intent.putExtra("cname", mMovie.cname);
					intent.putExtra("vid", vid);
					startActivity(intent);
					break;
				}
				case R.id.desc_detail:
					showDetail();
					break;

				default:
					break;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
			POMovie movie = getItem(position);
			// The recommended item keeps the current movie's category and only takes its own vid;
			// finish() is then called.
			intent.putExtra("category", mMovie.category);
			intent.putExtra("vid", movie.vid);
			startActivity(intent);
			finish();
		}

		private void showDetail() {
			Dialog dialog = new Dialog(getActivity(), R.style.VideoDetailDialog);
			dialog.setContentView(R.layout.dialog_video_detail);
			TextView textView = (TextView) dialog.findViewById(R.id.text);
			if (mMovie != null) {
				textView.setText(getString(R.string.detail_summary, mMovie.kind, mMovie.actor, mMovie.contents));
				textView.requestFocus();
			}
			dialog.setCanceledOnTouchOutside(true);
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			// The dialog is anchored to the bottom, spans the full width and takes half the screen
			// height; a touch outside closes it.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.getScreenHeight(getActivity()) / 2);
			dialog.show();
		}

		/**
		 * Caches the cell's child views in the view tag so that recycled cells skip findViewById.
		 */
		public static class ViewHolder {
			public ImageView icon;
			public TextView title;

			public ViewHolder(View view) {
				icon = (ImageView) view.findViewById(R.id.icon);
				title = (TextView) view.findViewById(R.id.title);
			}
		}
	}
}
