/*
 * Checks the radio button whenever it gains focus, so moving focus onto it, as with a D-pad,
 * selects it; losing focus leaves the checked state unchanged.
 */
package com.tordevia.iptv.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 获得焦点时自动选中
 */
public class FocusRadioButton extends RadioButton {

	public FocusRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused)
			setChecked(true);
	}
}
