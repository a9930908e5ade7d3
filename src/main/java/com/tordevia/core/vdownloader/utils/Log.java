/*
 * Writes to the platform logger under one fixed tag after String.format. If the pattern needs more
 * arguments than given, e.g. "%s took %d" with one argument, the error is logged and then the raw
 * msg is logged in its place.
 */
package com.tordevia.core.vdownloader.utils;

import java.util.MissingFormatArgumentException;

public class Log {
	public static final String TAG = "Vitamio[Player]";

	public static void i(String msg, Object... args) {
		try {
			android.util.Log.i(TAG, String.format(msg, args));
		} catch (MissingFormatArgumentException e) {
			android.util.Log.e(TAG, "me.abitno.utils.Log", e);
			android.util.Log.i(TAG, msg);
		}
	}

	public static void d(String msg, Object... args) {
		try {
			android.util.Log.d(TAG, String.format(msg, args));
		} catch (MissingFormatArgumentException e) {
			android.util.Log.e(TAG, "me.abitno.utils.Log", e);
			android.util.Log.d(TAG, msg);
		}
	}

	public static void e(String msg, Object... args) {
		try {
			android.util.Log.e(TAG, String.format(msg, args));
		} catch (MissingFormatArgumentException e) {
			android.util.Log.e(TAG, "me.abitno.utils.Log", e);
			android.util.Log.e(TAG, msg);
		}
	}

	/**
	 * A call like e("msg", ex) binds here and not to the varargs overload, because Java prefers
	 * fixed-arity matches, so the throwable's stack trace is logged.
	 */
	public static void e(String msg, Throwable t) {
		android.util.Log.e(TAG, msg, t);
	}
}
