package com.tordevia.core.ui.base.fragment;

/**
 * Contract for list screens that can reload their data and redraw their rows.
 */
public interface IListObservable {
    /**
     * 刷新
     */
    void refresh();

    /**
     * 通知列表刷新
     */
    void notifyDataSetChanged();
}
