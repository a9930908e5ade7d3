/*
 * Checks that ProgressAsyncTask shows its dialog for as long as the background work runs and
 * dismisses it once the result arrives, and that backing out of the dialog cancels the task and
 * interrupts its thread.
 */
package com.tordevia.core.os;

import static org.junit.Assert.*;

import android.app.Activity;

import com.tordevia.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ProgressAsyncTaskTest {

	static class Task extends ProgressAsyncTask<Void, Void, String> {
		/**
		 * go holds doInBackground until the test counts it down; interrupted is volatile because
		 * the background thread writes it and the test thread reads it.
		 */
		final CountDownLatch go = new CountDownLatch(1);
		volatile boolean interrupted;
		String result;

		Task(Activity activity) {
			super(activity, "同步", "请稍候");
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				go.await();
				return "完成";
			} catch (InterruptedException e) {
				interrupted = true;
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			this.result = result;
		}
	}

	@Test
	public void dialogShowsWhileTheTaskRunsAndCancellingItCancelsTheTask() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Task task = new Task(activity);
		task.execute();
		// The dialog is already showing when execute returns, before any background work has run.
		assertTrue(task.mDialog.isShowing());
		Screens.settle(100);
		assertTrue(task.mDialog.isShowing());
		task.go.countDown();
		Screens.settle(200);
		assertEquals("完成", task.result);
		assertFalse(task.mDialog.isShowing());

		Task cancelled = new Task(activity);
		cancelled.execute();
		cancelled.mDialog.onBackPressed();
		Screens.settle(200);
		assertTrue(cancelled.isCancelled());
		assertTrue(cancelled.interrupted);
		assertFalse(cancelled.mDialog.isShowing());
		// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so result is
		// never set.
		assertNull(cancelled.result);
	}
}
