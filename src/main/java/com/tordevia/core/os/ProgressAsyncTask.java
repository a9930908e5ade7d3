/*
 * An AsyncTask that shows an indeterminate spinner dialog while it runs and dismisses it when the
 * result arrives. The dialog is built lazily in onPreExecute from the stored title and message,
 * and cancelling the dialog cancels the task with interruption. Subclasses that override
 * onPreExecute or onPostExecute must call super to keep this behaviour.
 */
package com.tordevia.core.os;

import android.os.AsyncTask;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

/**
 * 带提示的AsyncTask
 * 
 */
public abstract class ProgressAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	/**
	 * 异步对话框标题
	 */
	private String mTitle;
	/**
	 * 异步对话框消息
	 */
	private String mMessage;
	/**
	 * 对话框
	 */
	protected ProgressDialog mDialog;

	private Activity ctx;

	/**
	 * The message stays null with this constructor.
	 */
	public ProgressAsyncTask(Activity context, String pTitle) {
		mTitle = pTitle;
		ctx = context;
	}

	public ProgressAsyncTask(Activity context, String title, String message) {
		mTitle = title;
		mMessage = message;
		ctx = context;
	}

	@Override
	protected void onPreExecute() {
		// With no Activity, mDialog stays null and dismiss later does nothing.
		if (this.ctx == null) {
			return;
		}
		if (mDialog == null) {
			mDialog = getProgress(ctx, mTitle);
			mDialog.setMessage(mMessage);
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ProgressAsyncTask.this.cancel(true);
				}
			});
		}
		// The dialog is still built, but it is not shown over a finishing Activity.
		if (!ctx.isFinishing()) {
			mDialog.show();
		}
	}

	/**
	 * Static builder usable outside a task; touching outside does not close the dialog, but the
	 * back key still cancels it.
	 */
	public static ProgressDialog getProgress(Context ctx, String title) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIndeterminate(true);
		dialog.setTitle(title);
		return dialog;
	}

	/**
	 * AsyncTask skips this after cancellation, so only the dialog's own cancel path closes it
	 * then.
	 */
	@Override
	protected void onPostExecute(Result result) {
		dismiss();
	}

	public void dismiss() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

}
