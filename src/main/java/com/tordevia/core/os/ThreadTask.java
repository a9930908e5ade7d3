/*
 * Runs a task in the AsyncTask style: execute calls onPreExecute on the caller's thread, hands
 * doInBackground to a shared pool, then posts its result to the main thread for onPostExecute.
 */
package com.tordevia.core.os;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类似AsyncTask：onPreExecute在调用线程执行，doInBackground在后台线程执行，
 * 结果通过主线程Handler交给onPostExecute。
 */
public abstract class ThreadTask<Params, Progress, Result> {

	/**
	 * One cached pool for every task, so concurrent tasks each get a thread and idle threads are
	 * reused.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final void execute(final Params... params) {
		// Bound to the main looper, so onPostExecute runs on the main thread even when execute is
		// called from a worker thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		onPreExecute();
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}
}
