package com.tordevia.core.ui.base.volley;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevia.core.R;
import com.tordevia.core.ui.base.fragment.IListObservable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Makes the fragment its own ListAdapter over mObjects. refresh() runs onPreLoad and then requests
 * getRequestUrl as a string. onResponse hands the text to onComplate, which parses it with the
 * subclass's loadData and rebinds the adapter. It then switches between the loading, list and
 * empty views and resets the refresh flags. Changes made with the list mutators synchronize on
 * mLock, and row views are told about changes through a DataSetObservable.
 */
public abstract class FragmentVolleyList<T> extends FragmentVolley implements ListAdapter, IListObservable, Response.Listener<String> {
    /**
     * Holds the observers that the bound list view registers through registerDataSetObserver.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    protected AbsListView mListView;
    protected TextView mNothing;
    protected View mProgressView;
    /**
     * 是否第一次加载
     */
    protected boolean mHasFirstLoad;
    /**
     * 是否下拉刷新
     */
    protected boolean mPullRefresh;
    /**
     * 加载数据源
     */
    protected List<T> mObjects = new ArrayList<T>();
    /**
     * 多线程加锁对象
     */
    private final Object mLock = new Object();
    /**
     * 没有数据的提示
     */
    protected boolean mNoDataTips = false;
    /**
     * 是否初始化加载刷新
     */
    protected boolean isRefresh = true;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The loading and no-data views are optional and null-checked later; the list view is
        // expected.
        mListView = (AbsListView) v.findViewById(android.R.id.list);
        mProgressView = v.findViewById(R.id.loading);
        mNothing = (TextView) v.findViewById(R.id.nodata);
    }

    /**
     * 刷新
     */
    @Override
    public void refresh() {
        // Marks the next response as a full replacement rather than an append.
        isRefresh = true;
        onPreLoad();
        requestString(getRequestUrl(), this);
    }

    protected void onPreLoad() {
        // True only while no adapter is bound yet, which means before the first response arrives.
        mHasFirstLoad = mListView != null && mListView.getAdapter() == null;
        // Cleared here and set again in onResponse, so code that checks isLoadOver sees a load in
        // progress.
        isLoadOver = false;
        // The full-screen spinner is used only for refreshes not started by a pull, since a pull
        // shows its own indicator.
        if (isRefresh && mProgressView != null && mListView != null && !mPullRefresh) {
            mListView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
            if (mNothing != null) {
                mNothing.setVisibility(View.GONE);
            }
        }
    }

    protected void addAll(T... items) {
        synchronized (mLock) {
            for (T value : items) {
                mObjects.add(value);
            }
        }
    }

    protected void remove(int position) {
        synchronized (mLock) {
            // Throws if position is out of range. Callers must call notifyDataSetChanged
            // themselves.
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
     * Notifies the attached observers that the underlying data has been changed
     * and any View reflecting the data set should refresh itself.
     */
    @Override
    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    /**
     * Notifies the attached observers that the underlying data is no longer valid
     * or available. Once invoked this adapter is no longer valid and should
     * not report further data set changes.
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

    @Override
    public long getItemId(int position) {
        // Every id is 0 and hasStableIds is false, so the list does not rely on ids.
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
        // A single row type, so each convertView passed to getView was built by getView earlier.
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void onResponse(String json) {
        // The data is replaced first, so the empty check below sees the new list.
        onComplate(json);
        if (mProgressView != null) {
            // mListView is used without a check here, so a layout with a loading view also needs
            // the list view.
            mListView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.GONE);
        }
        if (mNothing != null) {
            mNothing.setVisibility(View.GONE);
        }
        // 加载数据为空处理
        if (isRefresh && mNothing != null && mObjects.size() == 0) {
            mNothing.setVisibility(View.VISIBLE);
        } else if (!mNoDataTips && !mHasFirstLoad) {
            mNoDataTips = true;
        }
        if (isRefresh) {
            // The refresh has finished, so following responses count as appends until refresh is
            // called again.
            isRefresh = false;
            mNoDataTips = false;
        }
        mPullRefresh = false;
        // Set only here, after a response has been handled, which allows the next pull-driven
        // refresh.
        isLoadOver = true;
    }

    protected void onComplate(String json) {
        // The whole list is replaced with the parsed data; only a ListView or GridView gets
        // rebound.
        mObjects = loadData(json);
        if (mListView instanceof ListView) {
            ((ListView) mListView).setAdapter(this);
        } else if (mListView instanceof GridView) {
            ((GridView) mListView).setAdapter(this);
        }
    }

    protected abstract String getRequestUrl();

    /**
     * Subclasses turn the response text into the row items.
     */
    protected abstract List<T> loadData(String json);
}
