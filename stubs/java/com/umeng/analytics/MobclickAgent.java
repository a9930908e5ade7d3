// Stand-in for the Umeng analytics SDK (com.umeng.analytics): nothing is sent anywhere. Every call
// is logged with android.util.Log, and the events and error reports are also kept in REPORTS so a
// test can read what was reported.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	/** Reported events ("event id {map}") and errors ("error text"), oldest first. */
	public static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<String>());

	public static void setDebugMode(boolean debug) {
		Log.d(TAG, "setDebugMode " + debug);
	}

	public static void setAutoLocation(boolean auto) {
		Log.d(TAG, "setAutoLocation " + auto);
	}

	public static void updateOnlineConfig(Context context) {
		// Only logs and fetches nothing, where Umeng's agent downloads the app's online
		// parameters.
		Log.d(TAG, "updateOnlineConfig");
	}

	public static void onKillProcess(Context context) {
		Log.d(TAG, "onKillProcess");
	}

	public static void onEvent(Context context, String eventId) {
		report("event " + eventId);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		report("event " + eventId + " " + map);
	}

	public static void reportError(Context context, String error) {
		report("error " + error);
	}

	private static void report(String item) {
		Log.i(TAG, item);
		REPORTS.add(item);
	}
}
