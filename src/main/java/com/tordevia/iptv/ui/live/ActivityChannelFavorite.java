/*
 * Shows the user's saved live channels as a fixed grid of 18 slots, reloaded from the local
 * database on every resume. Each stored channel is placed at the slot given by its position field,
 * and each slot without one gets a placeholder that shows a plus icon. Clicking a placeholder
 * opens the full channel list with that slot index so a channel can be picked for it, while
 * clicking a filled slot starts the live player. A long click or the menu key on a filled slot
 * asks for confirmation, then removes the row and reloads the grid.
 */
package com.tordevia.iptv.ui.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.core.db.DbHelper;
import com.tordevia.core.log.Logger;
import com.tordevia.core.ui.base.SingleFragmentActivity;
import com.tordevia.core.ui.base.fragment.FragmentList;
import com.tordevia.core.utils.DeviceUtils;
import com.tordevia.core.utils.StringUtils;
import com.tordevia.iptv.po.POLive;
import com.tordevia.iptv.ui.help.VideoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的收藏
 * 
 */
public class ActivityChannelFavorite extends SingleFragmentActivity {
	@Override
	protected Fragment onCreatePane() {
		return new FragmentChannelFavorite();
	}
	
	public static final class FragmentChannelFavorite extends FragmentList<POLive> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
		/**
		 * Edge length in pixels of each square cell, computed in onViewCreated and used for both
		 * width and height of every grid cell.
		 */
		protected int mGridHeight;
		protected int mGridSpace;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mGridSpace = getResources().getDimensionPixelSize(R.dimen.dip_5);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.activity_live_channel_all, container, false);
		}
		
		@Override
		public void onViewCreated(View v, Bundle savedInstanceState) {
			super.onViewCreated(v, savedInstanceState);
			titleText.setText(R.string.live_channel_favorite);
			
			int w = DeviceUtils.getScreenWidth(getActivity());
			int size = getResources().getDimensionPixelSize(R.dimen.dip_80);
			// Fits six cells and five gaps into the screen width minus two side margins; e.g. a
			// 1280 px screen with 80 px margins and 5 px gaps gives (1280 - 160 - 25) / 6 = 182
			// px.
			mGridHeight = (w - size * 2 - mGridSpace * (6 - 1))/6;
			
			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);
			
			mListView.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the key release counts, so one press opens the dialog once; returning
					// false for placeholders or when nothing is selected lets the key pass on to
					// other handlers.
					if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
						int pos = mListView.getSelectedItemPosition();
						
						if(pos >= 0 && pos < getCount()) {
							if(getItem(pos).empty) {
								return false;
							} else {
								cancelFavorite(getItem(pos));
								return true;
							}
						}
					}
					
					return false;
				}
			});
			
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Reloading here picks up a channel that was added through the full channel list when
			// the user comes back to this screen.
			refresh();
		}
		
		@Override
		protected List<POLive> loadData() {
			DbHelper<POLive> db = new DbHelper<POLive>();
			// Reads up to 18 stored channels, matching the number of grid slots.
			List<POLive> list = db.queryForAll(POLive.class, 0L, 18L);
			HashMap<Integer, POLive> hash = new HashMap<Integer, POLive>();
			
			if(list != null) {
				for(POLive app : list) {
					// Keyed by slot, so if two rows share a position the later one wins, and
					// positions outside 0..17 are never looked up below.
					hash.put(app.position, app);
				}
			}
			
			ArrayList<POLive> result = new ArrayList<POLive>(18);
			
			for(int i=0; i<18; i++) {
				if(hash.containsKey(i)) {
					result.add(hash.get(i));
				} else {
					// The placeholder keeps the list at exactly 18 entries, so a list index always
					// equals the slot index passed on when it is clicked.
					result.add(POLive.createEmpty(getApplicationContext()));
				}
			}
			
			
			for(POLive lv : result){
				Logger.e("[ActivityChannelFavorite]loadData..." + lv.name);
			}
			return result;
		}
		
		@Override
		protected void onComplate(List<POLive> mTempValues, String errorMsg) {
			super.onComplate(mTempValues, errorMsg);
			
			// The load can finish after the fragment is detached, so views are touched only while
			// it is still added.
			if(isAdded()) {
				mListView.setVisibility(View.VISIBLE);
				mListView.requestFocus();
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_live_favorite, null);
				holder = new ViewHolder(convertView);
				// New cells are made square using the size computed in onViewCreated.
				convertView.setLayoutParams(new AbsListView.LayoutParams(mGridHeight, mGridHeight));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			POLive item = getItem(position);
			
			// Placeholders show the plus icon centred; real channels stretch their fetched icon to
			// fill the cell, and nothing is fetched without an icon URL or image fetcher.
			if(item.empty) {
				holder.icon.setScaleType(ImageView.ScaleType.CENTER);
				holder.icon.setImageResource(R.drawable.app_add_favor_plus);
			} else {
				holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
				if(mImageFetcher != null && !StringUtils.isEmpty(item.icon)) {
					mImageFetcher.loadImage(item.icon, holder.icon);
				}
			}
			
			
			holder.title.setText(item.name);

			return convertView;
		}
		

		public static class ViewHolder {
			public ImageView icon;
			public TextView title;

			public ViewHolder(View convertView) {
				icon = (ImageView) convertView.findViewById(R.id.icon);
				title = (TextView) convertView.findViewById(R.id.title);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			POLive app = getItem(position);
			if(app.empty) {
				// The slot index goes along so the chosen channel can be stored at this grid
				// position.
				Intent intent = new Intent(getActivity(), ActivityChannelAll.class);
				intent.putExtra("position", position);
				intent.putExtra("from", "favorite");
				startActivity(intent);
				return;
			}
			Intent intent = new Intent();
			intent.setClass(getActivity(), VideoHelper.getVideoLiveActivity());
			intent.putExtra("displayName", app.name);
			intent.putExtra("category", app.category);
			intent.putExtra("type", "live");
			intent.setData(Uri.parse(app.url));
			// Started from the hosting activity with request code 9999, so any result goes to the
			// activity rather than to this fragment.
			getActivity().startActivityForResult(intent, 9999);
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			boolean ret = false;
			// Returning true only for filled slots consumes the long press; on a placeholder it
			// falls through.
			if(!getItem(position).empty){
				cancelFavorite(getItem(position));
				ret = true;
			}
			return ret;
		}
		
		final void cancelFavorite(final POLive item) {
			new AlertDialog.Builder(getActivity()).setTitle(R.string.app_favorite_cancel)
					.setMessage(R.string.app_favorite_cancel_dialog)
					.setPositiveButton(com.tordevia.core.R.string.dialog_yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DbHelper<POLive> db = new DbHelper<POLive>();
							// After the row is removed, refresh reloads the grid so the slot turns
							// back into a placeholder; the No button just closes the dialog.
							db.remove(item);
							refresh();
						}
					})
					.setNeutralButton(com.tordevia.core.R.string.dialog_no, null).show();

		}
	}
}
