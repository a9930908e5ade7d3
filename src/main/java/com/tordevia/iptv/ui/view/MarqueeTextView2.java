/*
 * Scrolls its one line of text as an endless marquee whether or not the view really holds focus.
 */
package com.tordevia.iptv.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 不需要焦点也能滚动的跑马灯文字
 */
public class MarqueeTextView2 extends TextView {

	public MarqueeTextView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A limit of -1 makes the marquee repeat without end instead of stopping after a count.
		setMarqueeRepeatLimit(-1);
	}

	/**
	 * TextView only runs the marquee while focused, so this view always reports focus.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
