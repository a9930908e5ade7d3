/*
 * Adds paging to the Volley-backed list. onPreLoad resets the offset on a refresh. onComplate
 * parses each response and either replaces the list (refresh) or appends to it (later pages),
 * moving mPageIndex forward. It also keeps a "load more" footer whose click requests getRequestUrl
 * again. The URL is rebuilt on every request, so it is where the current offset has to enter.
 * mCheckCountEnable decides whether a short page ends paging.
 */
package com.tordevia.core.ui.base.volley;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tordevia.core.R;
import com.tordevia.core.utils.IsUtils;

import java.util.List;

public abstract class FragmentVolleyPage<T> extends FragmentVolleyList<T> {
    protected int mPageIndex = 0;
    protected int mPageCount = 20;
    protected int mPage = 1;
    protected int mCount = -1;
    protected boolean mCheckCountEnable = true;
    protected LinearLayout mFooterLinearLayout;
    /**
     * Hides the inherited AbsListView with a ListView-typed field so footer methods are available;
     * the view must be a ListView.
     */
    protected ListView mListView;
    protected View mFooterText;
    protected View mFooterProgressbar;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mListView = (ListView) super.mListView;
    }

    @Override
    protected void onPreLoad() {
        // The parent's flags and spinner are handled first, then a refresh restarts at offset 0
        // and page 1.
        super.onPreLoad();
        if (isRefresh) {
            this.mPageIndex = 0;
            this.mPage = 1;
        }
    }

    @Override
    protected void onComplate(String json) {
        // loadData must not return null here, since size() is read before the emptiness check.
        List<T> mTempValues = loadData(json);
        int size = mTempValues.size();
        if (!IsUtils.isNullOrEmpty(mTempValues)) {
            mPage += 1;
            if (isRefresh) {
                mObjects = mTempValues;
                mListView.setAdapter(this);
                // A full page, or any page with checking off, keeps paging open. For example, 20
                // of 20 moves the offset to 20; with checking off, 12 items also move it by 20.
                if (size >= mPageCount || !mCheckCountEnable) {
                    if (mCheckCountEnable) {
                        mPageIndex += size;
                    } else {
                        mPageIndex += mPageCount;
                    }
                    if (mFooterLinearLayout == null) {
                        mFooterLinearLayout = (LinearLayout) mInflater.inflate(R.layout.include_list_footer, null);
                        mFooterText = mFooterLinearLayout.findViewById(R.id.refresh_list_footer_text);
                        mFooterProgressbar = mFooterLinearLayout.findViewById(R.id.refresh_list_footer_progressbar);
                        mFooterLinearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mFooterText.setVisibility(View.GONE);
                                mFooterProgressbar.setVisibility(View.VISIBLE);
                                // The footer request leaves isRefresh false, so its response is
                                // appended to the list instead of replacing it.
                                requestString(getRequestUrl(), FragmentVolleyPage.this);
                            }
                        });
                    }
                    // Only one footer is added, however many refreshes run.
                    if (mListView instanceof ListView && mListView.getFooterViewsCount() == 0) {
                        mListView.addFooterView(mFooterLinearLayout);
                    }
                } else {
                    // A short first page ends paging: a footer left from earlier pages goes.
                    mListView.removeFooterView(mFooterLinearLayout);
                }
            } else {
                if (mCheckCountEnable) {
                    mPageIndex += size;
                } else {
                    mPageIndex += mPageCount;
                }
                addAll(mTempValues);
                mTempValues.clear();
                // With checking on, a short page removes the footer, e.g. offset 20 plus 5 items
                // gives 25 and no footer. Otherwise the footer returns to its text.
                if (mCheckCountEnable && size < mPageCount && mListView.getFooterViewsCount() == 1) {
                    mListView.removeFooterView(mFooterLinearLayout);
                } else {
                    if (mFooterText != null) {
                        mFooterText.setVisibility(View.VISIBLE);
                    }
                    if (mFooterProgressbar != null) {
                        mFooterProgressbar.setVisibility(View.GONE);
                    }
                }
                // Appended rows show only after this notification.
                notifyDataSetChanged();
            }
        } else if (isRefresh) {
            // An empty refresh empties the list, so the empty tip shows, and drops the footer.
            mObjects = mTempValues;
            mListView.setAdapter(this);
            mListView.removeFooterView(mFooterLinearLayout);
        }
    }

    /**
     * Call before loading. false treats every non-empty page as full.
     */
    public void setCheckEnable(boolean enable) {
        this.mCheckCountEnable = enable;
    }
}
