/*
 * Builds the live-TV home tab: a row of four favorite channels from the local database, a row of
 * four satellite channels fetched from a remote list, and fixed shortcut tiles. Each resume clears
 * both lists and starts a background task that fills them, then on the UI thread binds each
 * channel to an image tile and stores it as the tag of the tile's parent layout, which is also the
 * click target. onClick reads that tag back to open the player for a real channel, or the full
 * channel list for an empty favorite slot. The remaining tiles open the favorites screen, the full
 * list, a category list or a fixed stream.
 */
package com.tordevia.iptv.ui.live;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.callador.tv.R;
import com.tordevia.core.db.DbHelper;
import com.tordevia.core.ui.base.fragment.FragmentBase;
import com.tordevia.core.utils.StringUtils;
import com.tordevia.iptv.api.BaseAPI;
import com.tordevia.iptv.po.POLive;
import com.tordevia.iptv.ui.HomeActivity;
import com.tordevia.iptv.ui.help.VideoHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 直播
 * 
 */

public class FragmentLive extends FragmentBase implements View.OnClickListener{
	
	private View mChannel1;
	private View mChannel2;
	private View mChannel3;
	private View mLoading;
	
	/**
	 *  直播推荐数据,包括中央电视台和卫视数据
	 */
	private ArrayList<ImageView> mTVS = new ArrayList<ImageView>();
	/**
	 * Four favorite entries, real or placeholder, bound to tiles 0..3; written on the background
	 * thread and read on the UI thread after it finishes.
	 */
	private List<POLive> mFavoriteList;
	/**
	 * Up to four satellite channels from the remote list, bound to tiles 4..7.
	 */
	private List<POLive> mSateList;
	
	private LinearLayout mParentRootView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_live, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		HomeActivity activity = (HomeActivity)getActivity();
		// The cast requires the host activity to be a HomeActivity.
		mParentRootView = activity.mViewRoot;
		mChannel1 = view.findViewById(R.id.channel1);
		mChannel2 = view.findViewById(R.id.channel2);
		mChannel3 = view.findViewById(R.id.channel3);
		mLoading = view.findViewById(R.id.loading);
		
		// Order matters: indices 0..3 are the favorite row and 4..7 the satellite row, matching
		// the offsets used in onPostExecute.
		mTVS = new ArrayList<ImageView>();
		mTVS.add((ImageView)view.findViewById(R.id.tv1_img));
		mTVS.add((ImageView)view.findViewById(R.id.tv2_img));
		mTVS.add((ImageView)view.findViewById(R.id.tv3_img));
		mTVS.add((ImageView)view.findViewById(R.id.tv4_img));
		
		mTVS.add((ImageView)view.findViewById(R.id.tv21_img));
		mTVS.add((ImageView)view.findViewById(R.id.tv22_img));
		mTVS.add((ImageView)view.findViewById(R.id.tv23_img));
		mTVS.add((ImageView)view.findViewById(R.id.tv24_img));
		
		// Clicks go to each image's parent layout, the same view that later carries the channel as
		// its tag.
		for(ImageView tv : mTVS) {
			((RelativeLayout)tv.getParent()).setOnClickListener(this);
		}
		
		view.findViewById(R.id.tv31).setOnClickListener(this);
		view.findViewById(R.id.tv32).setOnClickListener(this);
		view.findViewById(R.id.tv33).setOnClickListener(this);
		view.findViewById(R.id.channel_favorite).setOnClickListener(this);
		view.findViewById(R.id.channel_all).setOnClickListener(this);
		view.findViewById(R.id.channel_category).setOnClickListener(this);
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(mTVS != null) mTVS.clear();
		if(mFavoriteList != null) mFavoriteList.clear();
		if(mSateList != null) mSateList.clear();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Both lists are emptied before reloading so a tab the user returns to shows current data.
		if(mFavoriteList != null) mFavoriteList.clear();
		if(mSateList != null) mSateList.clear();
		loadData();
	}
	
	
	private void loadData() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				mFavoriteList = getLives("http://tv1.live-api.example/tvlive.php?catalog=cctv");
				
				DbHelper<POLive> db = new DbHelper<POLive>();
				
				// Up to four stored favorites; a short result is padded with placeholders to
				// exactly four, e.g. one stored channel gives one real entry then three plus
				// tiles, while a null result becomes an empty list and leaves the favorite row
				// hidden.
				mFavoriteList = db.queryForAll(POLive.class, 0L, 4L);
				
				if (mFavoriteList == null) {
					mFavoriteList = new ArrayList<POLive>();
				} else if (mFavoriteList.size() < 4) {
					int begin = mFavoriteList.size();
					for(int i=begin; i<4; i++) {
						mFavoriteList.add(POLive.createEmpty(getApplicationContext()));
					}
				}
				mSateList = getLives("http://tv1.live-api.example/tvlive.php?catalog=satetv");
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Only a full set of four is bound, since the loop reads indices 0..3 without
				// checks; isAdded guards against the task finishing after the fragment has gone.
				if (mFavoriteList != null && mFavoriteList.size() == 4) {
					if (isAdded() && mTVS.size() > 0) {
						if(mImageFetcher != null) {
							for(int i=0; i<4; i++) {
								POLive movie = mFavoriteList.get(i);
								
								ImageView tv = mTVS.get(i);
								if(movie.empty) {
									tv.setScaleType(ImageView.ScaleType.CENTER);
									tv.setBackgroundResource(R.color.mediacontroller_bg);
									tv.setImageResource(R.drawable.app_add_favor_plus);
								} else {
									tv.setBackgroundResource(R.color.transparent);
									tv.setScaleType(ImageView.ScaleType.FIT_XY);
									if(!StringUtils.isEmpty(movie.icon)) {
										mImageFetcher.loadImage(movie.icon, tv);
									}
								}
								
								((RelativeLayout)tv.getParent()).setTag(movie);
							}
						}
						mChannel1.setVisibility(View.VISIBLE);
					}
				}
				if (mSateList != null && mSateList.size() == 4) {
					if (isAdded() && mTVS.size() > 0) {
						if(mImageFetcher != null) {
							for(int i=0; i<4; i++) {
								POLive movie = mSateList.get(i);
								
								// Offset by four to reach the satellite row's tiles.
								ImageView tv = mTVS.get(i + 4);
								if(!StringUtils.isEmpty(movie.icon)) {
									mImageFetcher.loadImage(movie.icon, tv);
								}
								((RelativeLayout)tv.getParent()).setTag(movie);
							}
						}
						mChannel2.setVisibility(View.VISIBLE);
					}
				}
				// The shortcut row is shown and the loading view hidden whatever either list held.
				mChannel3.setVisibility(View.VISIBLE);
				mLoading.setVisibility(View.GONE);
			}
		}.execute();
	}
	
	private ArrayList<POLive> getLives(String url) {
		ArrayList<POLive> result = new ArrayList<POLive>();
		// Runs on the background thread; an empty response yields an empty list.
		String json = BaseAPI.getRequestString(url, null);
		if(!StringUtils.isEmpty(json)) {
			try {
				JSONArray list = new JSONObject(json).optJSONArray("list");

				if (list != null) {
					int n = list.length();

					// At most four entries are read, one per tile in the row.
					for (int i = 0; i < n && i < 4; i++) {
						// A non-object entry gives null, and reading it throws, so parsing stops and
						// the entries already read are kept.
						JSONObject object = list.optJSONObject(i);
						POLive movie = new POLive();
						movie.name = object.optString("zhname");
						movie.icon = object.optString("icon");
						movie.vid = object.optString("vid");
						movie.url = object.optString("url");
						movie.category = object.optString("catalog");
						result.add(movie);
					}
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(keyCode==KeyEvent.KEYCODE_MENU){
				if(event.getAction()==KeyEvent.ACTION_UP){
				}
			}
			return false;
		}
	};
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		POLive movie = null;
		switch (v.getId()) {
		case R.id.channel_favorite:
			startActivity(ActivityChannelFavorite.class);
			break;
		case R.id.channel_all:
			startActivity(ActivityChannelAll.class);
			break;
			
		case R.id.tv1:
		case R.id.tv2:
		case R.id.tv3:
		case R.id.tv4:
			
		case R.id.tv21:
		case R.id.tv22:
		case R.id.tv23:
		case R.id.tv24:
			movie = (POLive) v.getTag();
			if(movie != null) {
				if(movie.empty) {
					intent.setClass(getActivity(), ActivityChannelAll.class);
					// first favorite slot (0..3) not yet taken
					int position = 0;
					for(int i =0; i < 4; i++) {
						boolean find = true;
						for(POLive live : mFavoriteList) {
							if(!live.empty && live.position == i) {
								find = false;
								break;
							}
						}
						
						if(find) {
							break;
						}
						position ++;
					}
					
					intent.putExtra("position", position);
					intent.putExtra("from", "favorite");
					startActivity(intent);
					return;
				}
			
				intent.setClass(getActivity(),VideoHelper.getVideoLiveActivity());
				
				intent.setData(Uri.parse(movie.url));
				
				intent.putExtra("type", "live");
				intent.putExtra("category", movie.category);
				intent.putExtra("displayName", movie.name);
				
				// Started through the activity with request code 9999, the same as in the
				// favorites grid, so the result goes to the activity.
				getActivity().startActivityForResult(intent, 9999);
			}
			break;
		case R.id.tv31:
			intent.setClass(getActivity(), ActivityChannelCategory.class);
			// The category key matches the catalog value the remote list requests use for this
			// group.
			intent.putExtra("category", "cctv");
			startActivity(intent);

			break;
		case R.id.tv32:
			intent.setClass(getActivity(), ActivityChannelCategory.class);
			intent.putExtra("category", "satetv");
			startActivity(intent);
			break;
		
		case R.id.tv33:
			// Plays one fixed stream directly instead of a channel taken from either list.
			intent.setClass(getActivity(),VideoHelper.getVideoLiveActivity());
			intent.setData(Uri.parse("http://live.3gv.ifeng.com/live/zixun.m3u8"));
			
			intent.putExtra("type", "live");
			intent.putExtra("category", "cctv");
			intent.putExtra("displayName", "CCTV13直播");
			
			getActivity().startActivityForResult(intent, 9999);
			break;
		default:
			break;
		}
	}
}
