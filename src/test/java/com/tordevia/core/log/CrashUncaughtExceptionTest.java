/*
 * Checks that the handler installed by the application's onCreate writes an error report to
 * MobclickAgent.REPORTS before handing the crash to the handler installed before it. It also
 * checks that a crash is still reported, and nothing is thrown, when there was no earlier handler.
 */
package com.tordevia.core.log;

import static org.junit.Assert.*;

import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashUncaughtExceptionTest {

	/**
	 * Polls up to 100 times with 20 ms sleeps, about two seconds, for a report starting with
	 * "error " that contains text; scanning under the REPORTS lock keeps the loop from racing the
	 * thread that writes reports.
	 */
	private static boolean reported(String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			synchronized (MobclickAgent.REPORTS) {
				for (String report : MobclickAgent.REPORTS)
					if (report.startsWith("error ") && report.contains(text))
						return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void crashIsReportedThenHandedToThePreviousHandler() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handed = new ArrayList<Throwable>();
		try {
			// The earlier handler that onCreate must wrap; it records the throwable only if the
			// report already exists, so a non-empty handed proves the report came first.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					// this handler usually ends the process: the report must already be sent
					synchronized (MobclickAgent.REPORTS) {
						if (MobclickAgent.REPORTS.toString().contains("boom in worker"))
							handed.add(e);
					}
				}
			});
			RuntimeEnvironment.getApplication().onCreate();
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashUncaughtException);
			final IllegalStateException boom = new IllegalStateException("boom in worker");
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					throw boom;
				}
			});
			worker.start();
			// The handler runs on the dying worker thread before it ends, so once join returns the
			// recorder has been called.
			worker.join();
			assertEquals(1, handed.size());
			assertSame(boom, handed.get(0));
			assertTrue(reported("java.lang.IllegalStateException: boom in worker"));
			assertTrue(reported("\tat " + getClass().getName()));

			// with no handler installed before, the crash is still reported and nothing is thrown
			Thread.setDefaultUncaughtExceptionHandler(null);
			new CrashUncaughtException().uncaughtException(worker, new RuntimeException("no handler"));
			assertTrue(reported("no handler"));
		} finally {
			// Restoring the original handler keeps the recorder from catching crashes in later
			// tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
