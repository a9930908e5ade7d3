/*
 * Static helpers that send error and debug text to logcat under one fixed tag and pass custom
 * analytics events on to MobclickAgent.
 */
package com.tordevia.core.log;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

/**
 * 日志输出到android.util.Log，事件统计交给友盟
 */
public class Logger {

	private static final String TAG = "Logger";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(Throwable e) {
		// String.valueOf turns a null message into "null", so Log.e always gets text; the stack
		// trace is logged with it.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void e(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * 友盟自定义事件统计
	 */
	public static void onEvent(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}
}
