/*
 * Adds pull-to-refresh to the paged Volley list. refresh() only asks the pull view to start
 * refreshing. Pulling sets mPullRefresh and calls supperRefresh. supperRefresh runs the refresh
 * sequence directly, and only when isLoadOver shows no request is running. Each parsed response
 * stops the pull indicator. Item clicks are shifted past header rows, and clicks on headers are
 * dropped.
 */
package com.tordevia.core.ui.base.volley;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tordevia.core.ui.view.PullToRefreshListView;

public abstract class FragmentVolleyPagePull<T> extends FragmentVolleyPage<T> implements AdapterView.OnItemClickListener {
    protected PullToRefreshListView mPullListView;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The same android.R.id.list view, cast to the pull type; if it is absent, pulling and
        // click handling stay off.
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
    protected void onComplate(String json) {
        super.onComplate(json);
        if (mPullListView != null) {
            mPullListView.onRefreshComplete();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts header rows, so with 2 headers position 2 becomes item 0; negative results are
        // not passed on.
        if (mPullListView.getHeaderViewsCount() > 0) {
            position = position - mPullListView.getHeaderViewsCount();
        }
        if (position >= 0) {
            onPullItemClick(parent, view, position, id);
        }
    }

    @Override
    public void refresh() {
        // Refreshing goes through the pull view, so pulling and calling refresh() share the same
        // path.
        if (mPullListView != null) {
            mPullListView.performRefresh();
        }
    }

    public void supperRefresh() {
        // A pull during a running request is ignored. Otherwise this does the same work as the
        // base refresh(), which is overridden in this class.
        if (isLoadOver) {
            isRefresh = true;
            onPreLoad();
            requestString(getRequestUrl(), this);
        }
    }

    protected abstract void onPullItemClick(AdapterView<?> parent, View view, int position, long id);
}
