/*
 * Shows a popup holding a bitmap snapshot of a view whenever that view gains focus or becomes the
 * selected adapter item, and hides it on focus loss or empty selection. The popup and snapshot are
 * cached for one anchor and reused until the anchor changes or the bitmap is recycled. Detaching
 * recycles the snapshot and discards the popup.
 */
package com.tordevia.iptv.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.callador.tv.R;
import com.tordevia.core.log.Logger;

public class TVItem extends RelativeLayout implements View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {

	private PopupWindow mPopupWindow;
	private int mPopupWidth;
	private int mPopupHeight;
	private Bitmap mBitmap;
	/** The view the popup shows and is anchored to. */
	private View mAnchor;

	public TVItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnFocusChangeListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		releaseBitmap();
		// Besides dismissing, nulling forces the next show to rebuild the popup.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			showPopupWindow(v);
		} else {
			hidePopupWindow();
		}
	}

	/**
	 * Nulling the field as well as recycling makes the next show take a new snapshot.
	 */
	private void releaseBitmap() {
		if (mBitmap != null) {
			if (!mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			mBitmap = null;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		showPopupWindow(view);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		hidePopupWindow();
	}

	private void showPopupWindow(View v) {
		// The popup and snapshot are rebuilt when the view changes, when either is missing or when
		// the bitmap was recycled; otherwise the existing popup is reused.
		if (v != mAnchor || mPopupWindow == null || mBitmap == null || mBitmap.isRecycled()) {
			hidePopupWindow();
			releaseBitmap();
			mAnchor = v;
			v.setDrawingCacheEnabled(true);
			// If capture fails the error is logged and mBitmap stays null, so the popup still
			// shows with an empty icon.
			try {
				mBitmap = Bitmap.createBitmap(v.getDrawingCache());
			} catch (Exception e) {
				Logger.e(e);
			}
			v.setDrawingCacheEnabled(false);
			View view = LayoutInflater.from(getContext()).inflate(R.layout.view_shadow_layout, null);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			if (mBitmap != null && !mBitmap.isRecycled()) {
				icon.setImageBitmap(mBitmap);
			}
			view.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
			mPopupWidth = view.getMeasuredWidth();
			mPopupHeight = view.getMeasuredHeight();
		}
		// The y offset cancels the anchor height, lifting the popup over the view: for a
		// 100px-high view, -120 puts its top 20px above the view's top, 25px left.
		mPopupWindow.showAsDropDown(v, -25, -v.getMeasuredHeight() - 20);
	}

	/**
	 * The popup is kept, not nulled, so showing again on the same anchor reuses it.
	 */
	private void hidePopupWindow() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}
}
