/*
 * Base Fragment for screens hosted by a BaseActivity: it borrows the Activity's image fetcher,
 * picks up optional title-bar views, and manages one reusable spinner dialog. While attached it is
 * an Observer of the Activity's mObservable, so the Activity's notifications reach update, which
 * is empty here for subclasses to override. The host must be a BaseActivity, because onCreate,
 * onAttach and getBaseActivity cast to it without checking.
 */
package com.tordevia.core.ui.base.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevia.core.CoreApplication;
import com.tordevia.core.R;
import com.tordevia.core.ui.base.BaseActivity;
import com.tordevia.core.utils.StringUtils;
import com.tordevia.core.utils.image.ImageFetcher;

import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * Framgnet基类,实现基本的方法
 * 
 */
public abstract class FragmentBase extends Fragment implements Observer {
	/**
	 * Local result code of 1, which differs from Activity.RESULT_OK (-1).
	 */
	protected static final int RESULT_OK = 1;

	/**
	 * 异步对话框
	 */
	protected ProgressDialog mProgressDialog;

	/**
	 * 视图填充器
	 */
	protected LayoutInflater mInflater;

	/**
	 * 图片加载器
	 */
	protected ImageFetcher mImageFetcher;

	/**
	 * 是否加载完毕
	 */
	protected volatile boolean isLoadOver = true;

	/**
	 * 最多三位小数的格式
	 */
	protected static final DecimalFormat mFormat = new DecimalFormat("#########.###");

	protected TextView titleText;
	protected ImageView titleLeft;
	protected View mLoadingView;
	protected ImageView titleRight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the Activity's fetcher is still null here, onActivityCreated reads it again.
		mImageFetcher = ((BaseActivity) getActivity()).mImageFetcher;
		// Built from the application context, so views inflated with it use the application theme
		// rather than the Activity's.
		mInflater = LayoutInflater.from(getApplicationContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 图片加载器为空时重新获取
		if (mImageFetcher == null) {
			mImageFetcher = ((BaseActivity) getActivity()).mImageFetcher;
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// titleText is cast directly, so a non-TextView under that id throws; the left and right
		// views are kept only when they are ImageViews and stay null otherwise.
		titleText = (TextView) view.findViewById(R.id.titleText);
		View left = view.findViewById(R.id.titleLeft);
		if (left instanceof ImageView) {
			titleLeft = (ImageView) left;
		}
		View right = view.findViewById(R.id.titleRight);
		if (right instanceof ImageView) {
			titleRight = (ImageView) right;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog is dismissed and dropped along with the view; the next showProgress builds a
		// fresh one.
		hideProgress();
		mProgressDialog = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registers for the Activity's notifications; onDetach removes the registration.
		BaseActivity top = (BaseActivity) activity;
		if (top != null) {
			top.mObservable.addObserver(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		BaseActivity top = (BaseActivity) getActivity();
		if (top != null) {
			top.mObservable.deleteObserver(this);
		}
	}

	/**
	 * 按返回键
	 */
	public boolean onBackPressed() {
		// Return true to consume the back key; SingleFragmentActivity then skips its own handling.
		return false;
	}

	protected void displayLoading(int visibility) {
		// Does nothing until a subclass assigns mLoadingView.
		if (mLoadingView != null) {
			mLoadingView.setVisibility(visibility);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	protected Context getApplicationContext() {
		// When detached, this falls back to the application context, so it can be called before
		// onAttach or after onDetach.
		return getActivity() != null ? getActivity().getApplicationContext() : CoreApplication.getContext();
	}

	@Override
	public void onLowMemory() {
		if (mImageFetcher != null) {
			mImageFetcher.clearMemoryCache();
		}
		super.onLowMemory();
	}

	/**
	 * 当Fragment被切换到主导位置
	 */
	public void onFragmentSelected() {

	}

	protected void finish() {
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	/**
	 * 将Fragment添加到Fragment管理器中
	 * 
	 * @param containerViewId
	 * @param fragment
	 */
	protected void addFragmentToStack(int containerViewId, Fragment fragment) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(containerViewId, fragment);
		// Uses the child manager, so the fragment is nested in this one; replace removes whatever
		// the container held, and nothing is put on the back stack.
		ft.commit();
	}

	public void startActivity(Class<?> cls) {
		Intent intent = new Intent(this.getActivity(), cls);
		this.startActivity(intent);
	}

	@Override
	public void update(Observable observable, Object data) {
	}

	/**
	 * 显示异步菊花
	 * 
	 * @param message
	 */
	protected void showProgress(String title, String message) {
		// No dialog is shown for a missing or finishing Activity.
		if (getActivity() == null) {
			return;
		}
		if (getActivity().isFinishing()) {
			return;
		}
		// One dialog is reused across calls; the message is set every time, but an empty title
		// leaves the earlier title in place.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// /隐藏掉标题
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setIndeterminate(true);
		}

		if (!StringUtils.isEmpty(title)) {
			mProgressDialog.setTitle(title);
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	protected void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

}
