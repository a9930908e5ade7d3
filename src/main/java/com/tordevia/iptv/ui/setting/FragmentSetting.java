/*
 * Settings screen with two entries: one opens ActivitySettingSoft, the other starts an update
 * check through UmengUpdateAgent.
 */
package com.tordevia.iptv.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callador.tv.R;
import com.tordevia.core.ui.base.fragment.FragmentBase;
import com.tordevia.core.utils.ToastUtils;
import com.umeng.update.UmengUpdateAgent;

/**
 * 设置：软件设置和检查更新。检查结果由HomeActivity注册的更新监听处理
 */
public class FragmentSetting extends FragmentBase implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Both ids must exist in fragment_setting, or findViewById returns null and this line
		// throws.
		view.findViewById(R.id.setting_soft).setOnClickListener(this);
		view.findViewById(R.id.setting_update).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_soft:
			startActivity(ActivitySettingSoft.class);
			break;
		case R.id.setting_update:
			// The toast gives feedback while the check runs; no result is handled in this
			// fragment.
			ToastUtils.showToast(R.string.setting_update_checking);
			UmengUpdateAgent.update(getActivity());
			break;
		}
	}
}
