/*
 * Keeps the running application in a static field so any code can reach its context or the
 * subclass's database helper, sets up the analytics agent and a crash handler at startup, and ends
 * the process on request. The static accessors need onCreate to have run first.
 */
package com.tordevia.core;

import android.app.Application;
import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.tordevia.core.log.CrashUncaughtException;
import com.umeng.analytics.MobclickAgent;

public class CoreApplication extends Application {

	protected static CoreApplication sApplication;

	@Override
	public void onCreate() {
		super.onCreate();
		sApplication = this;
		
		//友盟统计
		MobclickAgent.setDebugMode(false);
		MobclickAgent.setAutoLocation(false);
		MobclickAgent.updateOnlineConfig(this);
		/**
		 *      启动捕捉错误
		 */
		Thread.setDefaultUncaughtExceptionHandler(new CrashUncaughtException());
	}

	public static Context getContext() {
		return sApplication;
	}

	/**
	 * 子类重写以提供数据库帮助类，默认返回null
	 */
	protected OrmLiteSqliteOpenHelper getOrmDao() {
		return null;
	}

	/**
	 * @return CoreApplication实列调用子类的getOrmDao()*/
	public static OrmLiteSqliteOpenHelper getDao(){
		// Fails with a NullPointerException if called before onCreate has set sApplication.
		return sApplication.getOrmDao();
	}

	
	public static void finishApp() {
		// Reports the shutdown to analytics before the exit calls end the process.
		MobclickAgent.onKillProcess(getContext());
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
