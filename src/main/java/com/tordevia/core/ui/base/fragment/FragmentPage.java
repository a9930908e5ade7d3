/*
 * Loads a list one page at a time and keeps a "load more" footer under it. loadData asks the
 * subclass's onPaged for up to mPageCount items starting at offset mPageIndex. onComplate either
 * replaces the list (on a refresh) or appends to it, then moves the offset forward. On a refresh,
 * onPreLoad first resets the offset and page counter. The footer's click calls load() for the next
 * page. mCheckCountEnable decides whether a short page ends paging and whether the offset moves by
 * the items received or by the fixed page size.
 */
package com.tordevia.core.ui.base.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tordevia.core.R;
import com.tordevia.core.utils.IsUtils;
import com.tordevia.core.utils.ToastUtils;

import java.util.List;

public abstract class FragmentPage<T> extends FragmentList<T> implements AdapterView.OnItemClickListener {
    /**
     * Offset of the next item to request; it goes back to 0 on each refresh.
     */
    protected int mPageIndex = 0;
    protected int mPageCount = 20;
    /**
     * Starts at 1 and goes up by one for each non-empty page received.
     */
    protected int mPage = 1;
    protected boolean mCheckCountEnable = true;
    protected LinearLayout mFooterLinearLayout;
    protected ListView mListView;
    protected View mFooterText;
    protected View mFooterProgressbar;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Hides the inherited list view with a ListView-typed field so footer methods can be
        // called; the inherited view must be a ListView or this cast throws.
        mListView = (ListView) super.mListView;
    }

    @Override
    protected List<T> loadData() {
        // Requests the next page from the current offset, e.g. after two full pages of 20 this
        // calls onPaged(40, 20).
        return onPaged(mPageIndex, mPageCount);
    }

    @Override
    protected void onPreLoad() {
        if (isRefresh) {
            mPageIndex = 0;
            mPage = 1;
        }
    }

    @Override
    protected void onComplate(List<T> mTempValues, String errorMsg) {
        // An error message only shows a toast; the list, the offset and the footer stay as they
        // were.
        if (!TextUtils.isEmpty(errorMsg)) {
            ToastUtils.showToast(errorMsg);
        } else {
            // With no error message, mTempValues must be non-null, because size() is read before
            // the emptiness check.
            int size = mTempValues.size();
            // An empty next page changes nothing: the page does not advance and the footer is not
            // removed. An empty refresh empties the list and drops the footer.
            if (!IsUtils.isNullOrEmpty(mTempValues)) {
                mPage += 1;
                if (isRefresh) {
                    // A refresh replaces the backing list and rebinds this adapter, so the rows
                    // are rebuilt from the new page.
                    mObjects = mTempValues;
                    mListView.setAdapter(this);
                    // A full page, or any page when checking is off, means more may follow. For
                    // example, 20 items with mPageCount 20 moves the offset to 20; with checking
                    // off, 15 items still move it by 20.
                    if (size >= mPageCount || !mCheckCountEnable) {
                        if (mCheckCountEnable) {
                            mPageIndex += size;
                        } else {
                            mPageIndex += mPageCount;
                        }
                        // The footer is inflated once and kept for later refreshes. Its click
                        // swaps the text for a progress bar and starts the next load.
                        if (mFooterLinearLayout == null) {
                            mFooterLinearLayout = (LinearLayout) mInflater.inflate(R.layout.include_list_footer, null);
                            mFooterText = mFooterLinearLayout.findViewById(R.id.refresh_list_footer_text);
                            mFooterProgressbar = mFooterLinearLayout.findViewById(R.id.refresh_list_footer_progressbar);
                            mFooterLinearLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mFooterText.setVisibility(View.GONE);
                                    mFooterProgressbar.setVisibility(View.VISIBLE);
                                    load();
                                }
                            });
                        }
                        // Added only when the list has no footer yet, so repeated refreshes do not
                        // stack footers.
                        if (mListView instanceof ListView && mListView.getFooterViewsCount() == 0) {
                            mListView.addFooterView(mFooterLinearLayout);
                        }
                    } else {
                        // A short first page ends paging: a footer left from earlier pages goes.
                        mListView.removeFooterView(mFooterLinearLayout);
                    }
                } else {
                    // Appending a later page: the offset advances the same way as on a refresh.
                    if (mCheckCountEnable) {
                        mPageIndex += size;
                    } else {
                        mPageIndex += mPageCount;
                    }
                    addAll(mTempValues);
                    mTempValues.clear();
                    // With checking on, a short page ends paging and removes the footer, e.g.
                    // offset 40 plus 7 items gives offset 47 and no footer. Otherwise the footer
                    // goes back from the progress bar to its text, ready for the next click.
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
                    // Appended rows appear only after observers are told the data changed.
                    notifyDataSetChanged();
                }
            } else if (isRefresh) {
                mObjects = mTempValues;
                mListView.setAdapter(this);
                mListView.removeFooterView(mFooterLinearLayout);
            }
        }
    }

    /**
     * Subclasses return at most pageCount items starting at pageIndex. An empty list means no more
     * data.
     */
    protected abstract List<T> onPaged(int pageIndex, int pageCount);

    /**
     * Call before loading. false makes every non-empty page count as full, so the footer stays.
     */
    public void setCheckEnable(boolean enable) {
        this.mCheckCountEnable = enable;
    }
}
