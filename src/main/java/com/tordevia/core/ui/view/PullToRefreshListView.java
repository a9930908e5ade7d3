/*
 * A ListView whose header follows vertical drags that start at the top of the list. onTouchEvent
 * turns drag distance into a state and header padding, changeHeaderView redraws arrow, spinner and
 * tip text for that state, and lifting the finger past the threshold calls performRefresh, which
 * notifies the listener. The caller must call onRefreshComplete afterwards, because nothing else
 * leaves REFRESHING and drags are ignored until then.
 */
package com.tordevia.core.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordevia.core.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新的ListView。头部默认以负的顶部内边距隐藏,下拉超过头部高度后松开即刷新
 */
public class PullToRefreshListView extends ListView {

	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;

	/** 手指移动距离与头部移动距离的比例 */
	private static final int RATIO = 2;

	private View mHeadView;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mTipsTextView;
	private TextView mLastUpdatedTextView;
	private RotateAnimation mAnimation;
	private RotateAnimation mReverseAnimation;

	/**
	 * Measured once in init; it is both the hidden offset and the pull distance needed to reach
	 * RELEASE_TO_REFRESH.
	 */
	private int mHeadHeight;
	private int mStartY;
	/** 本次触摸是否从列表顶部开始记录 */
	private boolean mRecording;
	private int mState = DONE;

	private OnRefreshListener mRefreshListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeadView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
		mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);

		mHeadView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// UNSPECIFIED specs let the header report its natural height before it has been laid out
		// in the list.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadHeight = mHeadView.getMeasuredHeight();
		// A top padding of minus its own height pushes the whole header above the list's top edge.
		mHeadView.setPadding(0, -mHeadHeight, 0, 0);
		// Added as a non-selectable header, so it is always item 0 and cannot be clicked.
		addHeaderView(mHeadView, null, false);

		// Flips the arrow 180 degrees about its centre; fillAfter keeps it flipped once the
		// animation ends.
		mAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setDuration(250);
		mAnimation.setFillAfter(true);
		mReverseAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mReverseAnimation.setInterpolator(new LinearInterpolator());
		mReverseAnimation.setDuration(200);
		mReverseAnimation.setFillAfter(true);
		changeHeaderView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch that begins while item 0 is visible is tracked; any other touch just
			// scrolls the list.
			if (getFirstVisiblePosition() == 0) {
				mRecording = true;
				mStartY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that started further down begins tracking at the point where item 0 first
			// comes into view.
			if (!mRecording && getFirstVisiblePosition() == 0) {
				mRecording = true;
				mStartY = y;
			}
			if (mRecording && mState != REFRESHING) {
				// With mHeadHeight 100, a 150 px drag gives offset 75 (PULL_TO_REFRESH) and a 200
				// px drag gives offset 100 (RELEASE_TO_REFRESH).
				int offset = (y - mStartY) / RATIO;
				int old = mState;
				if (offset <= 0) {
					mState = DONE;
				} else if (offset >= mHeadHeight) {
					mState = RELEASE_TO_REFRESH;
				} else {
					mState = PULL_TO_REFRESH;
				}
				// Redrawing only on a state change keeps the arrow animation from restarting on
				// every move event.
				if (old != mState) {
					changeHeaderView(old);
				}
				if (mState != DONE) {
					// Reveals offset pixels of the header: at offset 40 with height 100 the
					// padding is -60. DONE needs no padding here because its transition already
					// hid the header.
					mHeadView.setPadding(0, offset - mHeadHeight, 0, 0);
					// 下拉时列表停在顶部
					setSelection(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing below the threshold hides the header again; during REFRESHING nothing here
			// changes the state.
			if (mState == RELEASE_TO_REFRESH) {
				performRefresh();
			} else if (mState == PULL_TO_REFRESH) {
				mState = DONE;
				changeHeaderView();
			}
			// Cleared so the next gesture has to start at the top again.
			mRecording = false;
			break;
		}
		// The event always continues to ListView, so normal scrolling and clicks still work during
		// a pull.
		return super.onTouchEvent(event);
	}

	private void changeHeaderView() {
		changeHeaderView(mState);
	}

	/**
	 * 按当前状态更新头部,old为之前的状态
	 */
	private void changeHeaderView(int old) {
		// old only matters for PULL_TO_REFRESH; the no-argument overload passes the current state,
		// so no reverse animation runs from it.
		switch (mState) {
		case RELEASE_TO_REFRESH:
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mArrowImageView.clearAnimation();
			mArrowImageView.startAnimation(mAnimation);
			mTipsTextView.setText("松开刷新");
			break;
		case PULL_TO_REFRESH:
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mArrowImageView.clearAnimation();
			// 从松开刷新退回下拉状态时箭头转回
			if (old == RELEASE_TO_REFRESH) {
				mArrowImageView.startAnimation(mReverseAnimation);
			}
			mTipsTextView.setText("下拉刷新");
			break;
		case REFRESHING:
			mHeadView.setPadding(0, 0, 0, 0);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTipsTextView.setText("正在刷新...");
			break;
		case DONE:
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText("下拉刷新");
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		mRefreshListener = refreshListener;
	}

	/**
	 * 显示刷新中的头部并触发刷新
	 */
	public void performRefresh() {
		// Can be called from code to show a refresh without any drag; the listener runs
		// synchronously on the calling thread.
		mState = REFRESHING;
		changeHeaderView();
		setSelection(0);
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}

	/**
	 * 刷新完成,收起头部并记录更新时间
	 */
	public void onRefreshComplete() {
		mState = DONE;
		// The time is written before the header collapses, so it is visible on the next pull.
		mLastUpdatedTextView.setText("最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeHeaderView();
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
