/*
 * Adds pull-to-refresh to the paged list. Pulling sets mPullRefresh and calls supperRefresh, which
 * starts a LoadTask in refresh mode only when isLoadOver shows no load is running. refresh() is
 * handed to the pull view instead of loading directly. Every load result stops the pull view's
 * refresh indicator. Item clicks are shifted past header rows before they reach onPullItemClick.
 */
package com.tordevia.core.ui.base.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tordevia.core.ui.view.PullToRefreshListView;

import java.util.List;

public abstract class FragmentPagePull<T> extends FragmentPage<T> {
    protected PullToRefreshListView mPullListView;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The same android.R.id.list view as the paged list; if it is missing, pull and click
        // handling stay off.
        mPullListView = (PullToRefreshListView) v.findViewById(android.R.id.list);
        if (mPullListView != null) {
            mPullListView.setOnItemClickListener(this);
            mPullListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mPullRefresh = true;
                    supperRefresh();
                }
            });
        }
    }

    @Override
    protected void onComplate(List<T> mTempValues, String errorMsg) {
        super.onComplate(mTempValues, errorMsg);
        if (mPullListView != null) {
            mPullListView.onRefreshComplete();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include header rows, so the header count is subtracted to make 0 the
        // first data item. For example, with 1 header, position 3 becomes item 2; clicks on
        // headers go negative and are dropped.
        if (mPullListView.getHeaderViewsCount() > 0) {
            position = position - mPullListView.getHeaderViewsCount();
        }
        if (position >= 0) {
            onPullItemClick(parent, view, position, id);
        }
    }

    @Override
    public void refresh() {
        if (mPullListView != null) {
            mPullListView.performRefresh();
        }
    }

    public void supperRefresh() {
        // A pull while a load is still running is ignored.
        if (isLoadOver) {
            isRefresh = true;
            new LoadTask().execute();
        }
    }

    protected abstract void onPullItemClick(AdapterView<?> parent, View view, int position, long id);
}
