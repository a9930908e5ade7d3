/*
 * Shows a grid of ten favourite-app slots backed by POApp rows from DbHelper, each row placed by
 * its position field. loadData maps stored rows onto slots 0 to 9 and fills the gaps with empty
 * placeholders, which getView draws with a plus icon. Clicking an empty slot opens ActivityApp to
 * pick an app for it, and clicking a filled slot launches that app. A long click or the menu key
 * asks before deleting the row. onResume refreshes the grid, so a pick made in ActivityApp shows
 * when the user returns.
 */
package com.tordevia.iptv.ui.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.tordevia.core.ui.base.fragment.FragmentList;
import com.tordevia.core.utils.DeviceUtils;
import com.tordevia.iptv.po.POApp;
import com.tordevia.iptv.ui.help.ApplicationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 应用选择
 */
public class FragmentApp extends FragmentList<POApp> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Pixel gap subtracted from each cell's height in getView; read in onCreate because it needs
	 * resources.
	 */
	protected int mGridSpace;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGridSpace = getResources().getDimensionPixelSize(R.dimen.dip_5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_app, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		mListView.setOnItemClickListener(this);
		mListView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacts on key-up only, and consumes the event only when a filled slot is
				// selected, so other keys and empty slots fall through to default handling.
				if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
					int position = mListView.getSelectedItemPosition();
					if (position >= 0 && position < getCount() && !getItem(position).empty) {
						cancelFavoriteApp(getItem(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected List<POApp> loadData() {
		// Passes 0 and 10 to queryForAll. Rows are keyed by position, so a later row with the same
		// position replaces an earlier one, and positions outside 0 to 9 are never shown. Example:
		// rows at positions 2 and 7 give a list whose items 2 and 7 are those apps and whose other
		// eight items are placeholders.
		DbHelper<POApp> db = new DbHelper<POApp>();
		List<POApp> apps = db.queryForAll(POApp.class, 0L, 10L);
		HashMap<Integer, POApp> hash = new HashMap<Integer, POApp>();
		if (apps != null) {
			for (POApp app : apps) {
				hash.put(app.position, app);
			}
		}
		ArrayList<POApp> result = new ArrayList<POApp>(10);
		for (int i = 0; i < 10; i++) {
			if (hash.containsKey(i)) {
				result.add(hash.get(i));
			} else {
				result.add(POApp.createEmpty(getApplicationContext()));
			}
		}
		return result;
	}

	@Override
	protected void onComplate(List<POApp> mTempValues, String errorMsg) {
		super.onComplate(mTempValues, errorMsg);
		// The long-click listener is attached only after a load completes, so long clicks do
		// nothing before data arrives.
		mListView.setOnItemLongClickListener(this);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_app, null);
			holder = new ViewHolder(convertView);
			// Two rows fill the grid height: with a 600 px tall list and a 10 px gap, each cell is
			// 600 / 2 - 10 = 290 px. The height is set only on inflation, so recycled views keep
			// the height measured at that time.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mListView.getHeight() / 2 - mGridSpace));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		POApp item = getItem(position);
		if (item.empty) {
			// 图标
			holder.icon.setImageResource(R.drawable.app_add_favor_plus);
			holder.title.setTextColor(getResources().getColor(R.color.item_text_default));
		} else {
			// 图标
			holder.icon.setImageDrawable(ApplicationHelper.getApkIcon(getActivity(), item.apkPath));
			holder.title.setTextColor(getResources().getColor(com.tordevia.core.R.color.white));
		}
		// 应用名称
		holder.title.setText(item.name);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		POApp app = getItem(position);
		if (app.empty) {
			Intent intent = new Intent(getActivity(), ActivityApp.class);
			// The slot index goes under the same "position" key that FragmentInstall reads from
			// its arguments.
			intent.putExtra("position", position);
			startActivity(intent);
		} else {
			DeviceUtils.startApkActivity(getActivity(), app.packageName);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.e("[FragmentApp]onItemLongClick...");
		boolean result = false;
		if (!getItem(position).empty) {
			cancelFavoriteApp(getItem(position));
			result = true;
		}
		return result;
	}

	private void cancelFavoriteApp(final POApp app) {
		// Yes deletes the row and refreshes the grid. No has no listener and only closes the
		// dialog.
		new AlertDialog.Builder(getActivity()).setTitle(R.string.app_favorite_cancel).setMessage(R.string.app_favorite_cancel_dialog)
				.setPositiveButton(com.tordevia.core.R.string.dialog_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DbHelper<POApp>().remove(app);
						refresh();
					}
				}).setNeutralButton(com.tordevia.core.R.string.dialog_no, null).show();
	}

	public static class ViewHolder {

		public ImageView icon;
		public TextView title;

		public ViewHolder(View convertView) {
			icon = (ImageView) convertView.findViewById(R.id.icon);
			title = (TextView) convertView.findViewById(R.id.title);
		}

	}
}
