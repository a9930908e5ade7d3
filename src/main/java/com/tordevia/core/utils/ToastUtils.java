/*
 * Shows short or long toasts through the application context, so no activity reference is held.
 */
package com.tordevia.core.utils;

import android.widget.Toast;

import com.tordevia.core.CoreApplication;

/**
 * 用应用的Context显示Toast，须在主线程调用
 */
public class ToastUtils {

	public static void showToast(String msg) {
		Toast.makeText(CoreApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(int resId) {
		// resId must be a string resource; an unknown id makes makeText throw
		// Resources.NotFoundException.
		Toast.makeText(CoreApplication.getContext(), resId, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(int resId) {
		Toast.makeText(CoreApplication.getContext(), resId, Toast.LENGTH_LONG).show();
	}
}
