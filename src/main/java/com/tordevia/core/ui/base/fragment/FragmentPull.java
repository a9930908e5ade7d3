/*
 * Adds pull-to-refresh and header-aware item clicks to a plain, unpaged list. Pulling sets
 * mPullRefresh and calls refresh(). Each load result, via onComplate, stops the pull view's
 * refresh indicator.
 */
package com.tordevia.core.ui.base.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tordevia.core.ui.view.PullToRefreshListView;

import java.util.List;

public abstract class FragmentPull<T> extends FragmentList<T> implements AdapterView.OnItemClickListener {
    private PullToRefreshListView mPullListView;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mPullListView = (PullToRefreshListView) v.findViewById(android.R.id.list);
        if (mPullListView != null) {
            mPullListView.setOnItemClickListener(this);
            mPullListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Marks the load as pull-driven before starting it.
                    FragmentPull.this.mPullRefresh = true;
                    FragmentPull.this.refresh();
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
        // Header rows are subtracted from the position. Because nothing filters negative results,
        // a click on a header reaches onPullItemClick with a negative position.
        if (mPullListView.getHeaderViewsCount() > 0) {
            position = position - mPullListView.getHeaderViewsCount();
        }
        onPullItemClick(parent, view, position, id);
    }

    protected abstract void onPullItemClick(AdapterView<?> parent, View view, int position, long id);
}
