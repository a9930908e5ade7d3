/*
 * Application subclass that supplies the database helper to its base class and shares one lazily
 * created request queue. finishApp clears that queue, reports the kill to the analytics agent and
 * exits the process.
 */
package com.tordevia.iptv;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.tordevia.core.CoreApplication;
import com.tordevia.iptv.db.SQLiteHelperOrm;
import com.umeng.analytics.MobclickAgent;

public class IPTVApplication extends CoreApplication {

	protected static RequestQueue mQueue = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public static RequestQueue getVolley() {
		// The queue is created on the first call and reused afterwards; finishApp resets it to
		// null.
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(sApplication);
		}
		return mQueue;
	}
	
	@Override
	protected OrmLiteSqliteOpenHelper getOrmDao() {
		return new SQLiteHelperOrm();
	}

	public static void finishApp() {
		mQueue = null;
		MobclickAgent.onKillProcess(IPTVApplication.getContext());
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
