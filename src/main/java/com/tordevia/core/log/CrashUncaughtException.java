/*
 * Sends an uncaught exception's stack trace through MobclickAgent on a separate thread, waits for
 * that thread to end, then passes the exception to the default handler captured when this object
 * was built. Build it before installing it as the default handler, so the captured handler is the
 * previous one.
 */
package com.tordevia.core.log;

import com.tordevia.core.CoreApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashUncaughtException implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public CrashUncaughtException() {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static String getStackTrace(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		// Renders the whole trace, causes included, exactly as printStackTrace prints it.
		return sw.getBuffer().toString();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			sendLog(ex.getClass().getName(), ex.getMessage(),getStackTrace(ex));

			mDefaultHandler.uncaughtException(thread, ex);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	private void sendLog(final String errorClass, final String errorTitle,
			final String errorText) {
		// Reporting runs on its own thread, and the default handler is called only after it ends,
		// because that handler usually kills the process.
		Thread report = new Thread() {
			@Override
			public void run() {
				try {
					MobclickAgent.reportError(CoreApplication.getContext(), errorText);
				} catch (Exception e) {
					Logger.e(e);
				}
			}
		};
		report.start();
		try {
			// An interrupt ends the wait early and is only logged, so the default handler can run
			// before the report finishes.
			report.join();
		} catch (InterruptedException e) {
			Logger.e(e);
		}
	}

}
