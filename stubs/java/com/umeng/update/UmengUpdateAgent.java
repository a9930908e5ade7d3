// Stand-in for the Umeng update SDK (com.umeng.update): there is no update server. update() answers
// the registered listener on the main thread with "no update" (status 1), or with status 0 and the
// response a test has set through setTestResponse.
package com.umeng.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class UmengUpdateAgent {

	private static boolean sUpdateOnlyWifi = true;
	private static boolean sUpdateAutoPopup = true;
	private static UmengUpdateListener sListener;
	private static UpdateResponse sTestResponse;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sUpdateOnlyWifi = onlyWifi;
	}

	/** With auto popup on, a found update is also shown to the user (here as a toast of its log). */
	public static void setUpdateAutoPopup(boolean autoPopup) {
		sUpdateAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/** For tests only: the response the next checks find (null: no update). */
	public static void setTestResponse(UpdateResponse response) {
		sTestResponse = response;
	}

	public static void update(final Context context) {
		final UpdateResponse response = sTestResponse;
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final boolean wifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// No answer is ever 3, the time-out status Umeng's SDK can give; status 2 comes
				// from the network type read when update() is called, not when the answer runs.
				int status = sUpdateOnlyWifi && !wifi ? 2 : response != null ? 0 : 1;
				if (status == 0 && sUpdateAutoPopup)
					Toast.makeText(context, response.updateLog, Toast.LENGTH_LONG).show();
				if (sListener != null)
					sListener.onUpdateReturned(status, status == 0 ? response : null);
			}
		});
	}
}
