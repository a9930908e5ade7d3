/*
 * Shows every installed package so the user can pick one for a favourite slot on the grid in
 * FragmentApp. ActivityApp hosts FragmentInstall, which reuses FragmentApp's list handling but
 * lists installed apps instead of saved favourites. The target slot index arrives in the
 * "position" argument. Picking an app stores it at that slot through DbHelper and finishes, and
 * the grid's onResume refresh then shows the choice.
 */
package com.tordevia.iptv.ui.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.callador.tv.R;
import com.tordevia.core.db.DbHelper;
import com.tordevia.core.ui.base.SingleFragmentActivity;
import com.tordevia.iptv.po.POApp;
import com.tordevia.iptv.ui.help.ApplicationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用选择
 */
public class ActivityApp extends SingleFragmentActivity {

	@Override
	protected Fragment onCreatePane() {
		return new FragmentInstall();
	}

	public static class FragmentInstall extends FragmentApp {

		/**
		 * Slot index in the favourites grid that the chosen app will fill; read once the view
		 * exists.
		 */
		private int mTargetPosition;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.activity_installed, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			mTargetPosition = getArguments().getInt("position");
		}

		@Override
		protected List<POApp> loadData() {
			ArrayList<POApp> result = new ArrayList<POApp>();
			PackageManager pm = getApplicationContext().getPackageManager();
			List<PackageInfo> installed = pm.getInstalledPackages(0);
			// 非系统自带应用安装包
			for(PackageInfo pi : installed) {
				if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					result.add(ApplicationHelper.getDetailByPackageInfo(pi, pm));
				}
			}
			// 系统自带应用安装包
			for(PackageInfo pi : installed) {
				if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
					result.add(ApplicationHelper.getDetailByPackageInfo(pi, pm));
				}
			}
			return result;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FragmentApp.ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_app, null);
				holder = new FragmentApp.ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (FragmentApp.ViewHolder) convertView.getTag();
			}
			POApp item = getItem(position);
			if (item.empty) {
				// 图标
				holder.icon.setImageResource(R.drawable.item_bg);
			} else {
				// 图标
				holder.icon.setImageDrawable(ApplicationHelper.getApkIcon(getActivity(), item.apkPath));
			}
			holder.title.setText(item.name);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Removes any app already saved at the target slot before creating the new row, so
			// this path leaves at most one row per slot; finish then returns to the grid.
			DbHelper<POApp> db = new DbHelper<POApp>();
			POApp old = db.query(POApp.class, "position", mTargetPosition);
			if (old != null) {
				db.remove(old);
			}
			POApp app = getItem(position);
			app.position = mTargetPosition;
			db.create(app);
			finish();
		}

	}

}
