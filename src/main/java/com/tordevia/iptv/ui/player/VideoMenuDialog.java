/*
 * Settings dialog with three rows (codec, scale mode and cache size), each with a center view and
 * left and right arrows. It copies the activity's current values as pending choices. An arrow
 * changes a pending value and refreshes its label; clicking the center view dismisses the dialog
 * and hands that one value to the activity's switch method. D-pad left and right released on a
 * focused row are forwarded as clicks on that row's arrows, and a released menu key closes the
 * dialog.
 */
package com.tordevia.iptv.ui.player;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.callador.tv.R;

public class VideoMenuDialog extends Dialog implements View.OnClickListener {

    private TextView mVideoMenuCodecText;
    private View mVideoMenuCodec;
    private View mVideoMenuCodecLeft;
    private View mVideoMenuCodecRight;

    private TextView mVideoMenuScaleText;
    private View mVideoMenuScale;
    private View mVideoMenuScaleLeft;
    private View mVideoMenuScaleRight;

    private TextView mVideoMenuCacheText;
    private View mVideoMenuCache;
    private View mVideoMenuCacheLeft;
    private View mVideoMenuCacheRight;

    /**
     * Pending values edited by the arrows; only the row whose center is clicked is sent back to
     * the activity.
     */
    private int mVideoMode;
    private int mVideoCacheSize;
    private boolean mIsHWCodec = false;

    private VideoBaseActivity mActivity;

    /**
     * Reads the activity's fields directly, so activity must be non-null when the dialog is built.
     */
    public VideoMenuDialog(Context context,VideoBaseActivity activity) {
        super(context, R.style.CustomDialog);
        mActivity =activity;
        mIsHWCodec = activity.mIsHWCodec;
        mVideoMode = activity.mVideoMode;
        mVideoCacheSize = activity.mVideoCacheSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_menu);
        mVideoMenuCodecText = (TextView) findViewById(R.id.video_menu_codec_text);
        mVideoMenuCodec = findViewById(R.id.video_menu_codec);
        mVideoMenuCodecLeft = findViewById(R.id.video_menu_codec_left);
        mVideoMenuCodecRight = findViewById(R.id.video_menu_codec_right);

        mVideoMenuScaleText = (TextView) findViewById(R.id.video_menu_scale_text);
        mVideoMenuScale = findViewById(R.id.video_menu_scale);
        mVideoMenuScaleLeft = findViewById(R.id.video_menu_scale_left);
        mVideoMenuScaleRight = findViewById(R.id.video_menu_scale_right);

        mVideoMenuCacheText = (TextView) findViewById(R.id.video_menu_cache_text);
        mVideoMenuCache = findViewById(R.id.video_menu_cache);
        mVideoMenuCacheLeft = findViewById(R.id.video_menu_cache_left);
        mVideoMenuCacheRight = findViewById(R.id.video_menu_cache_right);


        mVideoMenuCodec.setOnClickListener(this);
        mVideoMenuCodecLeft.setOnClickListener(this);
        mVideoMenuCodecRight.setOnClickListener(this);
        mVideoMenuScale.setOnClickListener(this);
        mVideoMenuScaleLeft.setOnClickListener(this);
        mVideoMenuScaleRight.setOnClickListener(this);
        mVideoMenuCache.setOnClickListener(this);
        mVideoMenuCacheLeft.setOnClickListener(this);
        mVideoMenuCacheRight.setOnClickListener(this);

        // Labels show the copied values before any arrow is used.
        refreshCodecText();
        refreshScaleText();
        refreshCacheText();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only key-up is handled, and every event still goes to super so normal focus movement and
        // clicks continue.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    dismiss();
                    break;
                // Left and right reach the same handlers, so both cycle forward; left does not
                // step back.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (mVideoMenuCodec.hasFocus()) {
                        mVideoMenuCodecLeft.performClick();
                    }
                    if (mVideoMenuScale.hasFocus()) {
                        mVideoMenuScaleLeft.performClick();
                    }
                    if (mVideoMenuCache.hasFocus()) {
                        mVideoMenuCacheLeft.performClick();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mVideoMenuCodec.hasFocus()) {
                        mVideoMenuCodecRight.performClick();
                    }
                    if (mVideoMenuScale.hasFocus()) {
                        mVideoMenuScaleRight.performClick();
                    }
                    if (mVideoMenuCache.hasFocus()) {
                        mVideoMenuCacheRight.performClick();
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_menu_codec:
                // The dialog is dismissed before the switch call, and only this row's value is
                // applied; pending changes in other rows are dropped.
                dismiss();
                if (mActivity!=null)
                    mActivity.switchCodec(mIsHWCodec);
                break;
            case R.id.video_menu_codec_left:
            case R.id.video_menu_codec_right:
                // Two-state toggle, so either arrow flips mIsHWCodec.
                mIsHWCodec = !mIsHWCodec;
                refreshCodecText();
                break;
            case R.id.video_menu_scale:
                dismiss();
                if (mActivity!=null)
                    mActivity.switchVideoMode(mVideoMode);
                break;
            case R.id.video_menu_scale_left:
            case R.id.video_menu_scale_right:
                // Without an activity there is no next value to ask for, so the pending mode is
                // kept.
                if (mActivity==null)
                    return;
                mVideoMode = mActivity.getNextVideoMode(mVideoMode);
                refreshScaleText();
                break;
            case R.id.video_menu_cache:
                dismiss();
                if (mActivity!=null)
                    mActivity.switchCacheSize(mVideoCacheSize);
                break;
            case R.id.video_menu_cache_left:
            case R.id.video_menu_cache_right:
                if (mActivity==null)
                    return;
                // The next value comes from the activity, which owns the order of cache sizes.
                mVideoCacheSize = mActivity.getNextVideoCacheSize(mVideoCacheSize);
                refreshCacheText();
                break;
        }
    }

    private void refreshCodecText() {
        if (mIsHWCodec) {
            mVideoMenuCodecText.setText(R.string.video_menu_codec_hw);
        } else {
            mVideoMenuCodecText.setText(R.string.video_menu_codec_sw);
        }
    }

    private void refreshScaleText() {
        if (mActivity!=null)
            mVideoMenuScaleText.setText(mActivity.getVideoModeName(mVideoMode));
    }

    private void refreshCacheText(){
        if (mActivity!=null)
            mVideoMenuCacheText.setText(mActivity.getVideoCacheSizeName(mVideoCacheSize));
    }
}
