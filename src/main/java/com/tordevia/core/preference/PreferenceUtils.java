/*
 * Static getters and setters over the app's default SharedPreferences, reached through
 * CoreApplication.getContext(); the *Process variants open the same file in multi-process mode so
 * values written by another process are read back.
 */
package com.tordevia.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tordevia.core.CoreApplication;

/**
 * 默认SharedPreferences的读写。写入用commit，进程随后被结束时值也已保存。
 */
public class PreferenceUtils {

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
	}

	/**
	 * 多进程模式打开同一个默认文件，每次都重新读取其他进程写入的值
	 */
	@SuppressWarnings("deprecation")
	private static SharedPreferences getProcessPreferences() {
		Context context = CoreApplication.getContext();
		// packageName + "_preferences" is the default preferences file name, so both accessors see
		// the same keys.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
	}

	/** 键下存的不是int时抛出ClassCastException，由调用者处理 */
	public static int getInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public static String getString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public static void put(String key, String value) {
		// commit writes synchronously on the calling thread, so avoid calling these setters in
		// tight loops on the main thread.
		getPreferences().edit().putString(key, value).commit();
	}

	public static void put(String key, int value) {
		// Same as putInt; the overload lets callers pass a String or an int.
		putInt(key, value);
	}

	public static void putInt(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public static int getIntProcess(String key, int defValue) {
		return getProcessPreferences().getInt(key, defValue);
	}

	public static void putIntProcess(String key, int value) {
		getProcessPreferences().edit().putInt(key, value).commit();
	}
}
