/*
 * A Fragment that is itself the ListAdapter for its ListView or GridView, loading its items
 * through LoadTask. load and refresh start a LoadTask only when no load is running. onPreExecute
 * shows the spinner on a first load, doInBackground calls the subclass's loadData, and
 * onPostExecute hands the result to onComplate, which swaps in the list and sets the adapter
 * again. onPostExecute then toggles the empty-data tip and resets the load flags. Subclasses
 * supply loadData and getView.
 */
package com.tordevia.core.ui.base.fragment;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tordevia.core.CoreApplication;
import com.tordevia.core.R;
import com.tordevia.core.log.Logger;
import com.tordevia.core.os.ThreadTask;
import com.tordevia.core.preference.PreferenceUtils;
import com.tordevia.core.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;

public abstract class FragmentList<T> extends FragmentBase implements
		ListAdapter, IListObservable {

	/**
	 * Holds the observers that the list view registers on this adapter; notifyDataSetChanged and
	 * notifyDataSetInvalidated fire them.
	 */
	private final DataSetObservable mDataSetObservable = new DataSetObservable();
	/**
	 * Replaced whole by onComplate after each successful load; the helpers below change it under
	 * mLock.
	 */
	protected List<T> mObjects = new ArrayList<T>();
	/**
	 * 菊花
	 */
	protected View mProgressView;

	/**
	 * 显示第一次加载完成还没有数据提示,每次刷新时都隐藏
	 */
	protected TextView mNothing;
	/**
	 * 数据容器:ListView 或 GridView
	 */
	public AbsListView mListView;
	
	/**
	 * 数组的同步锁
	 */
	private final Object mLock = new Object();
	/**
	 * 是否在刷新
	 */
	protected boolean isRefresh = true;
	/**
	 * 标识当前加载是否是自动加载
	 */
	protected boolean isAutoLoading = false;

	/**
	 * 临时数据
	 */
	protected List<T> mResult = new ArrayList<T>();
	
	/**
	 * 是否是首次加载
	 */
	protected boolean mHasFirstLoad;
	
	protected boolean mPullRefresh;

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		/** 初始化ListView */
		mListView = (AbsListView) v.findViewById(android.R.id.list);
		/** 菊花 */
		mProgressView = v.findViewById(R.id.loading);
		/** 提示消息 **/
		mNothing = (TextView) v.findViewById(R.id.nodata);
	}

	/**
	 * Ignored while a load runs; unlike refresh it leaves isRefresh as it is, which starts true,
	 * so the first load still counts as a refresh.
	 */
	protected void load() {
		if (isLoadOver) {
			new LoadTask().execute();
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		
	}

	/**
	 * 完成后需要做的事情
	 */
	protected void onComplate(List<T> mTempValues, String errorMsg) {
		if (!TextUtils.isEmpty(errorMsg)) {
			ToastUtils.showToast(errorMsg);
		} else {
			// An error keeps the old list. On success the list is replaced, not appended, and
			// setting the adapter again redraws the view from the start.
			mObjects = mTempValues;
			if (mListView instanceof ListView) {
				((ListView) mListView).setAdapter(this);
			} else if (mListView instanceof GridView) {
				((GridView) mListView).setAdapter(this);
			}
		}
	}
	
	public void refresh() {
		if (isLoadOver) {
			this.isRefresh = true;

			new LoadTask().execute();
		}
	}
	
	protected void onPreLoad() {
		
	}

	protected class LoadTask extends ThreadTask<Void, Void, List<T>> {

		@Override
		protected void onPreExecute() {
			//是否首次加载
			mHasFirstLoad = mListView != null && mListView.getAdapter() == null;
			// Cleared here so a second load or refresh call is ignored until onPostExecute sets it
			// back.
			isLoadOver = false;
			// The spinner replaces the list only on the first load of a refresh; later refreshes
			// keep the current rows visible.
			if (isRefresh && mProgressView != null && mListView != null
					&& mHasFirstLoad) {
				mListView.setVisibility(View.GONE);
				mProgressView.setVisibility(View.VISIBLE);
				if (mNothing != null) {
					mNothing.setVisibility(View.GONE);
				}
			}
			FragmentList.this.onPreLoad();
			// Reset on each run so an earlier error does not carry over.
			mErrorMsg = "";
		}

		@Override
		protected List<T> doInBackground(Void... params) {
			List<T> list;
			try {
				// An exception turns into a null result with its message kept (load failed when it
				// has none). onPostExecute turns null into an empty list.
				list = loadData();
			} catch (Exception e) {
				if (e != null) {
					mErrorMsg = e.getMessage() != null ? e.getMessage()
							: CoreApplication.getContext().getString(R.string.maybe_know_load_failed);
				}
				list = null;
				Logger.e(e);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<T> mTempValues) {
			List<T> list = mTempValues == null ? new ArrayList<T>(0)
					: mTempValues;
			onComplate(list, mErrorMsg);

			if (mProgressView != null) {
				mListView.setVisibility(View.VISIBLE);
				mProgressView.setVisibility(View.GONE);
			}
			//设置是否显示提示数据
			if (mNothing != null) {
				mNothing.setVisibility(View.GONE);
			}
			// A refresh that leaves mObjects empty, after success or after a failure with an empty
			// old list, shows mNothing; otherwise a load that is not the first sets mNoDataTips.
			if (isRefresh && mNothing != null && mObjects.size() == 0) {
				mNothing.setVisibility(View.VISIBLE);
			}else{
				if(!mNoDataTips && !mHasFirstLoad){
					//加载过后也没数据,那么以后都不显示
					mNoDataTips = true;
				}
			}
			
			// Only the first run, or one started by refresh, counts as a refresh; it clears that
			// flag and mNoDataTips, so mNoDataTips stays true only after a plain load that was
			// neither first nor a refresh.
			if(isRefresh){
				isRefresh = false;
				mNoDataTips = false;
			}

			// Allows load and refresh to start a task again.
			isLoadOver = true;
			isAutoLoading = false;
			mPullRefresh = false;
		}
	}
	protected String mErrorMsg;

	/**
	 * 在后台线程中加载数据
	 * 
	 * @return
	 */
	protected abstract List<T> loadData();
	//数据加载为空的失败提示,只在首次加载失败后提示
	protected boolean mNoDataTips = false;
	
	/**
	 * These helpers change mObjects but do not notify; call notifyDataSetChanged afterwards for
	 * the view to update.
	 */
	protected void addAll(T... items) {
		synchronized (mLock) {
			for (T item : items) {
				mObjects.add(item);
			}
		}
	}

	/**
	 * Removes by index; a position out of range throws IndexOutOfBoundsException.
	 */
	protected void remove(int position) {
		synchronized (mLock) {
			mObjects.remove(position);
		}
	}

	protected void addAll(Collection<? extends T> collection) {
		synchronized (mLock) {
			mObjects.addAll(collection);
		}
	}

	protected void clear() {
		synchronized (mLock) {
			mObjects.clear();
		}
	}

	/**
	 * 通知刷新
	 */
	public void notifyDataSetChanged() {
		mDataSetObservable.notifyChanged();
	}

	/**
	 * 通知刷新
	 */
	public void notifyDataSetInvalidated() {
		mDataSetObservable.notifyInvalidated();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	/**
	 * Every item reports id 0, matching hasStableIds returning false.
	 */
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	protected final void saveCurrentPosition(String selection, String scrollTop) {
		if (mListView != null) {
			int index = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			// Stores the first visible index and the pixel offset of its top edge: if row 12 is
			// scrolled 40px above the top, index 12 and top -40 are saved, and restorePosition
			// gives both to setSelectionFromTop.
			int top = (v == null) ? 0 : v.getTop();
			PreferenceUtils.putInt(scrollTop, top);
			PreferenceUtils.putInt(selection, index);
		}
	}

	protected final void restorePosition(String selection, String scrollTop) {
		// Only a ListView is restored, so a GridView is left as it is; missing keys default to 0,
		// the top of the list.
		if (mListView != null && mListView instanceof ListView) {
			int index = PreferenceUtils.getInt(selection, 0);
			int top = PreferenceUtils.getInt(scrollTop, 0);
			((ListView)mListView).setSelectionFromTop(index, top);
		}
	}
}
