/*
 * Plays one video URI full screen in a BVideoView and drives its controller overlay, buffering
 * indicator and remote-key handling. onCreate copies the intent into fields, inflates the layout
 * and starts playback through loadView. The prepare, info and buffering callbacks post messages to
 * vPlayerHandler, which updates the views and owns the delayed timers: fade-out, clock tick,
 * progress, deferred seek, reopen check and buffering reconnect. Reopening takes two steps: reOpen
 * saves the position, stops playback and sets mHasReOpen, then waitReOpen restarts playback from
 * onCompletion or from the 5-second VIDEO_REOPEN_CHECK fallback. The position is saved per URI in
 * preferences and read back on the next open unless fromStart was requested.
 */
package com.tordevia.iptv.ui.player;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.callador.tv.R;
import com.tordevia.core.log.Logger;
import com.tordevia.core.preference.PreferenceUtils;
import com.tordevia.core.utils.DeviceUtils;
import com.tordevia.core.utils.FileUtils;
import com.tordevia.core.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Acts as its own listener for every BVideoView callback it registers and for the menu button;
 * VideoMenuDialog is built with this activity as its IPlayer, so the IPlayer methods at the end
 * are how the dialog changes playback.
 */
public class VideoActivity extends VideoBaseActivity implements BVideoView.OnPreparedListener,
		BVideoView.OnCompletionListener, BVideoView.OnErrorListener, BVideoView.OnInfoListener,
		BVideoView.OnPlayingBufferCacheListener, View.OnClickListener, IPlayer {
	private static final String AK = "YOUR_AK";
	private static final String SK = "YOUR_SK";

	/**
	 * Milliseconds used for the controller auto-hide, the deferred seek after D-pad steps and the
	 * delay before the system UI is hidden again.
	 */
	private static final int DEFAULT_TIME_OUT = 3000;

	private static final int MSG_FADE_OUT = 1;
	private static final int MSG_SHOW_PROGRESS = 2;
	private static final int MSG_HIDE_SYSTEM_UI = 3;
	private static final int MSG_TIME_TICK = 4;
	private static final int MSG_HIDE_PLAY_PAUSE = 5;

	/**
	 * Player-state messages share vPlayerHandler's switch with the MSG_ constants, so every value
	 * must stay distinct.
	 */
	private static final int OPEN_START = 10;
	private static final int BUFFER_START = 11;
	private static final int BUFFER_PROGRESS = 12;
	private static final int BUFFER_COMPLETE = 13;
	private static final int BUFFER_RECONNECT = 14;
	private static final int OPEN_SUCCESS = 21;
	private static final int VIDEO_SEEKTO = 22;
	private static final int VIDEO_REOPEN_CHECK = 23;
	private static final int VIDEO_PAUSE_OR_START = 24;

	private static final int VIDEO_SHOW_OR_HIDE = 25;

	/**
	 * Selects which of mControlsLayout and mSystemInfoLayout show() slides in.
	 */
	public static final int SHOW_TYPE_PROGRESS = 0;//只显示进度条
	public static final int SHOW_TYPE_PANEL = 1;//只显示播放面板
	public static final int SHOW_TYPE_ALL = 2;//显示进度条和播放面板

	/**
	 * Passed to setVideoScalingMode; getNextVideoMode only toggles between SCALE and STRETCH.
	 */
	public static final int VIDEO_LAYOUT_ORIGIN = 0;//原始比例
	public static final int VIDEO_LAYOUT_SCALE = 1;//等比例
	public static final int VIDEO_LAYOUT_STRETCH = 2;//拉伸填充
	public static final int VIDEO_LAYOUT_ZOOM = 3;//充满屏幕
	public static final int VIDEO_LAYOUT_SCALE_ZOOM = 4;

	private View mControlsLayout;
	private View mMediaController;
	private VideoEpisodeView mLeftPanel;
	private TextView mDateTime;
	private TextView mFileName;
	private SeekBar mProgress;
	private ImageView mPauseButton;
	private TextView mEndTime, mCurrentTime;
	private Animation mAnimSlideOutBottom;
	private Animation mAnimSlideOutTop;
	private Animation mAnimSlideInBottom;
	private Animation mAnimSlideInTop;
	/**
	 * True from show() until hide(); both check it so neither runs its animations twice, and the
	 * center key only toggles pause while it is false.
	 */
	private boolean mShowing;
	private GestureDetector mGestureDetector;

	/**
	 * Set only when onPause paused a playing video, so onResume restarts exactly the playback it
	 * interrupted.
	 */
	private boolean mNeedResume;
	/** 用户暂停了播放:隐藏系统UI时不再自动播放 */
	private boolean mUserPaused;

	/**
	 * mEnd marks a natural end so savePosition stores -1 and the next open starts from the
	 * beginning. mHasReOpen is true between reOpen and waitReOpen, which lets onCompletion tell a
	 * stop caused by reOpen from a real end.
	 */
	private boolean mEnd = false;
	private boolean mHasReOpen = false;

	/**
	 * When true, the saved position is ignored and playback starts at the beginning.
	 */
	private boolean mFromStart;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	public int mVideoHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Provisional value; loadView replaces it based on mType before playback starts.
		mVideoMode = VIDEO_LAYOUT_SCALE;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mGestureDetector = new GestureDetector(this, new VideoGestureListener());
		// With no data URI, parseIntent finishes the activity and returns false, so no layout is
		// loaded and the view fields stay null.
		if (parseIntent(getIntent())) {
			loadView(R.layout.activity_video_t5);
			loadAnimations();
			if ("show".equals(mType)) {
				mLeftPanel.setData(this, mCategory, mVid, mJson, mType, mEpisodeIndex, mDisplayName);
				mLeftPanel.loadDemandEpisode(false);
			}
		}
	}

	/**
	 * Copies the URI and extras into fields; episodeIndex defaults to -1 and fromStart to false.
	 * It returns false only when the intent carries no data.
	 */
	private boolean parseIntent(Intent intent) {
		boolean ret = false;
		Uri uri = intent.getData();
		if (uri == null) {
			finish();
		} else {
			String path = uri.toString();
			if (!path.equals(uri.toString())) {
				uri = Uri.parse(path);
			}
			this.mUri = uri;
			this.mVid = intent.getStringExtra("vid");
			this.mEpisodeIndex = intent.getIntExtra("episodeIndex", -1);
			this.mCategory = intent.getStringExtra("category");
			this.mType = intent.getStringExtra("type");
			this.mJson = intent.getStringExtra("json");
			this.mDisplayName = intent.getStringExtra("displayName");
			this.mFromStart = intent.getBooleanExtra("fromStart", false);
			storeEpisode();
			ret = true;
		}
		return ret;
	}

	/** 剧集的集数存在"show_vid_" + vid下，剧集列表据此选中上次播放的一集 */
	private void storeEpisode() {
		// Only shows keep an episode key; other types write nothing.
		if ("show".equals(mType))
			PreferenceUtils.putIntProcess("show_vid_" + mVid, mEpisodeIndex);
	}

	private Uri mUri;
	private String mVid;
	private int mEpisodeIndex;
	private String mCategory;
	private String mType;
	private String mJson;
	private String mDisplayName;
	public BVideoView mVideoView;
	private ImageView mMediacontrollerMenu;
	private View mVideoLoadingLayout;
	private TextView mVideoLoadingText;
	private TextView mOperationText;
	private View mSystemInfoLayout;
	private View mViewRoot;

	/**
	 * Depth-first search of the player's view tree. The return only leaves the current level, so
	 * after a nested match the outer loop keeps scanning, and a later sibling SurfaceView replaces
	 * the earlier one.
	 */
	private void findSurfaceView(ViewGroup vg) {
		int count = vg.getChildCount();
		for (int i = 0; i < count; i++) {
			if (vg.getChildAt(i) instanceof ViewGroup) {
				findSurfaceView((ViewGroup) vg.getChildAt(i));
			} else if (vg.getChildAt(i) instanceof SurfaceView) {
				mSurfaceView = (SurfaceView) vg.getChildAt(i);
				return;
			}
		}
	}

	private SurfaceView mSurfaceView;

	/**
	 * Together these let OPEN_SUCCESS know whether buffering has begun, and let BUFFER_RECONNECT
	 * see whether any progress arrived.
	 */
	private int mBufferPercent;
	private boolean mBufferStarted;

	/**
	 * The mVideoView null check means the first call inflates and wires every view. Later calls,
	 * such as the one for error 304, only set the path again, restore the position and start.
	 */
	private void loadView(int layoutId) {
		if (mVideoView == null) {
			setContentView(layoutId);

			getWindow().setBackgroundDrawable(null);

			mViewRoot = findViewById(R.id.video_root);
			// 设置AK, SK鉴权
			// 输入 您申请的AK，SK
			BVideoView.setAKSK(AK, SK);
			mVideoView = (BVideoView) findViewById(R.id.video);
			findSurfaceView(mVideoView);

			mVideoLoadingText = (TextView) findViewById(R.id.video_loading_text);
			mVideoLoadingLayout = findViewById(R.id.video_loading);
			mOperationText = (TextView) findViewById(R.id.operation_info);
			mSystemInfoLayout = findViewById(R.id.info_panel);


			mMediaController = findViewById(R.id.mediacontroller);
			mControlsLayout = findViewById(R.id.mediacontroller_controls);
			mEndTime = (TextView) findViewById(R.id.mediacontroller_time_total);
			mCurrentTime = (TextView) findViewById(R.id.mediacontroller_time_current);
			mFileName = (TextView) findViewById(R.id.mediacontroller_file_name);
			mDateTime = (TextView) findViewById(R.id.date_time);
			mLeftPanel = (VideoEpisodeView) findViewById(R.id.left);
			mMediacontrollerMenu = (ImageView) findViewById(R.id.mediacontroller_menu);
			mPauseButton = (ImageView) findViewById(R.id.mediacontroller_play_pause);

			mProgress = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
			mProgress.setOnSeekBarChangeListener(mSeekListener);

			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnCompletionListener(this);
			mVideoView.setOnErrorListener(this);

			mVideoView.setOnInfoListener(this);
			mVideoView.setOnPlayingBufferCacheListener(this);
			mVideoView.showCacheInfo(false);

			mMediacontrollerMenu.setOnClickListener(this);
			// 切换视频模式
			if ("live".equals(mType)) {
				mVideoMode = VIDEO_LAYOUT_SCALE;
			} else {
				mVideoMode = VIDEO_LAYOUT_STRETCH;
			}
			mVideoView.setVideoScalingMode(mVideoMode);

			setFileName();

			showSystemUi(false);
		}
		// 设置视频path
		mVideoView.setVideoPath(mUri.toString());
		// 上次退出前，继续播放
		if (!mFromStart) {
			// Seeks only for a positive saved position, so both -1 and 0 start at the beginning.
			int position = getStartPosition();
			if (position > 0) {
				mVideoView.seekTo(position);
			}
		}

		// OPEN_START resets the buffering state and shows the loading layout before start();
		// OPEN_SUCCESS or BUFFER_COMPLETE hides it again.
		this.vPlayerHandler.sendEmptyMessage(OPEN_START);
		// 开始播放
		mVideoView.start();
	}

	/**
	 * Derives a title for the controller. Non-file schemes use the last path segment, so a path
	 * ending in /live/ch1.m3u8 gives ch1.m3u8. Other URIs go through FileUtils.getName, and the
	 * literal "null" is used when neither yields a name.
	 */
	private void setFileName() {
		if (mUri != null) {
			String name = mUri.getScheme() != null && !mUri.getScheme().equals("file") ? mUri.getLastPathSegment()
					: FileUtils.getName(mUri.toString());
			if (name == null) {
				name = "null";
			}
			// The derived name is used only when no display name was passed; reOpen always
			// supplies its own.
			if (mDisplayName == null) {
				mDisplayName = name;
			}
			// Posted to the UI thread because waitReOpen reaches this method from onCompletion as
			// well as from the handler.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ("show".equals(mType)) {
						// Shows add the episode number after a tab, so name X at index 3 reads X,
						// then a tab, then 第3集.
						mFileName.setText(String.format("%s\t第%d集", mDisplayName, mEpisodeIndex));
					} else {
						mFileName.setText(mDisplayName);
					}
				}
			});
		}
	}

	private void loadAnimations() {
		mAnimSlideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		mAnimSlideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		mAnimSlideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		mAnimSlideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);

		// When the bottom panel finishes sliding out, the whole controller is removed from layout,
		// so hide() takes effect visually only after this animation.
		mAnimSlideOutBottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mMediaController.setVisibility(View.GONE);
				// Three seconds after the controller slides out, the system UI is hidden again
				// and start() is called, unless playback was paused.
				vPlayerHandler.removeMessages(MSG_HIDE_SYSTEM_UI);
				vPlayerHandler.sendEmptyMessageDelayed(MSG_HIDE_SYSTEM_UI, DEFAULT_TIME_OUT);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// The left panel is filled and revealed only when the top controls slide in, which happens
		// for SHOW_TYPE_PROGRESS and SHOW_TYPE_ALL but not for SHOW_TYPE_PANEL.
		mAnimSlideInTop.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if ("live".equals(mType) || "show".equals(mType)) {
					mLeftPanel.setData(VideoActivity.this, mCategory, mVid, mJson, mType, mEpisodeIndex, mDisplayName);
					mLeftPanel.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts only playback that onPause paused; a video the user paused stays paused.
		if (mVideoView != null && mNeedResume) {
			mVideoView.start();
			mNeedResume = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mVideoView != null) {
			// The position is saved whether or not the video was playing, but only playing video
			// is flagged for resume.
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
				mNeedResume = true;
			}
			savePosition();
		}
	}

	@Override
	protected void onDestroy() {
		// Pending messages are cleared first so that no delayed tick, seek or reopen runs against
		// a stopped player.
		vPlayerHandler.removeCallbacksAndMessages(null);
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		super.onDestroy();
	}

	@Override
	public boolean onInfo(int what, int extra) {
		// Code 701 starts the buffering display and 702 ends it; 801 is only logged. Every code is
		// reported as handled.
		switch (what) {
			case 701:
				vPlayerHandler.sendEmptyMessage(BUFFER_START);
				break;
			case 702:
				vPlayerHandler.sendEmptyMessage(BUFFER_COMPLETE);
				break;
			case 801:
				Logger.e("[VideoActivity]onInfo...The media cannot be seeked (e.g live stream)");
				break;
		}
		return true;
	}

	/**
	 * Writes two keys per URI: the URI itself maps to "current / duration" text, and URI plus
	 * ".last" maps to the resume position. For position 75 and duration 3600 the text is 01:15 /
	 * 01:00:00. After a natural end the resume value is -1.
	 */
	private void savePosition() {
		if (mVideoView != null && mUri != null) {
			PreferenceUtils.put(mUri.toString(), generateTime(mVideoView.getCurrentPosition()) + " / " + generateTime(mVideoView.getDuration()));
			if (mEnd) {
				PreferenceUtils.put(mUri + ".last", -1);
			} else {
				PreferenceUtils.put(mUri + ".last", mVideoView.getCurrentPosition());
			}
		}
	}

	/**
	 * Returns -1 when fromStart is set or when the stored value is not an int, which shows up as
	 * ClassCastException.
	 */
	private int getStartPosition() {
		int position = -1;
		if (!this.mFromStart) {
			try {
				position = PreferenceUtils.getInt(mUri + ".last", -1);
			} catch (ClassCastException e) {
				position = -1;
			}
		}
		return position;
	}

	@Override
	public void reOpen(Uri uri, String displayName, boolean fromStart, int episodeIndex) {
		savePosition();
		mEnd = false;
		this.mHasReOpen = true;
		this.mDisplayName = displayName;
		this.mUri = uri;
		this.mEpisodeIndex = episodeIndex;
		this.mFromStart = fromStart;
		storeEpisode();

		mVideoView.stopPlayback();
		// The secondary progress holds the pending D-pad seek target, so it is cleared to keep a
		// seek meant for the old video from carrying over.
		mProgress.setSecondaryProgress(0);
		if (this.vPlayerHandler.hasMessages(VIDEO_REOPEN_CHECK)) {
			this.vPlayerHandler.removeMessages(VIDEO_REOPEN_CHECK);
		}
		this.vPlayerHandler.sendEmptyMessageDelayed(VIDEO_REOPEN_CHECK, 5000);
	}

	@Override
	public void reOpen(Uri uri, String displayName, boolean fromStart) {
		savePosition();
		mEnd = false;
		this.mHasReOpen = true;
		this.mDisplayName = displayName;
		this.mUri = uri;
		this.mFromStart = fromStart;

		mVideoView.stopPlayback();
		mProgress.setSecondaryProgress(0);
		if (this.vPlayerHandler.hasMessages(VIDEO_REOPEN_CHECK)) {
			this.vPlayerHandler.removeMessages(VIDEO_REOPEN_CHECK);
		}
		this.vPlayerHandler.sendEmptyMessageDelayed(VIDEO_REOPEN_CHECK, 5000);
	}

	@Override
	public void reOpen() {
		// Replays the current URI from its saved position. Error 302, the buffering timeout, and
		// mode and codec switches all use this.
		reOpen(this.mUri, this.mDisplayName, false);
	}

	/**
	 * Second half of a reopen. It sets the path, restores the saved position and applies
	 * mVideoMode; this is where a switchVideoMode change takes effect. It then shows the loading
	 * layout, starts playback, refreshes the title and clears mHasReOpen.
	 */
	private void waitReOpen() {
		Logger.e("[VideoActivity]waitReOpen...mDisplayName:" + this.mDisplayName + " mUri:" + this.mUri + " mFromStart:" + this.mFromStart
				+ " ScalingMode:" + this.mVideoMode + " mIsHWCodec:" + this.mIsHWCodec);
		mVideoView.setVideoPath(this.mUri.toString());

		if (!this.mFromStart) {
			int position = getStartPosition();
			Logger.e("[VideoActivity]waitReOpen...getStartPosition:" + position);
			if (position > 0) {
				mVideoView.seekTo(position);
			}
		}

		mVideoView.setVideoScalingMode(this.mVideoMode);

		this.vPlayerHandler.sendEmptyMessage(OPEN_START);
		// 开始播放
		mVideoView.start();

		setFileName();
		this.mHasReOpen = false;
	}

	@Override
	public boolean onError(int what, int extra) {
		Logger.e("[VideoActivity]onError: what:" + what + " extra:" + extra);
		switch (what) {
			case 1:
				setResult(what);
				finish();
				break;
			case 302:
				// 自动重连
				reOpen();
				break;
			case 301:
				setResult(what);
				finish();
				break;
			case 303:
				setResult(what);
				finish();
				break;
			case 304:
				loadView(R.layout.activity_video_t5);
				break;
		}
		// Every error, handled or not, is sent as an analytics event keyed by its code.
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("what", what + "");
		MobclickAgent.onEvent(this, "VideoActivity", hash);
		return true;
	}

	@Override
	public void onCompletion() {
		if (this.vPlayerHandler.hasMessages(VIDEO_REOPEN_CHECK)) {
			this.vPlayerHandler.removeMessages(VIDEO_REOPEN_CHECK);
		}
		Logger.e("[VideoActivity]onCompletion..." + this.mHasReOpen);
		if (this.mHasReOpen) {
			waitReOpen();
		} else {
			mEnd = true;
			if ("show".equals(mType) && (!isFinishing())) {
				mLeftPanel.nextEpisode();
			} else {
				finish();
			}
		}
	}

	/**
	 * Built during activity construction, so it is bound to the main looper and every case below
	 * runs on the UI thread.
	 */
	private Handler vPlayerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_FADE_OUT:
					hide();
					break;
				case MSG_SHOW_PROGRESS: {
					// Refreshes the bar once a second. While a deferred seek is pending it stops
					// rescheduling so the bar keeps showing the seek target; the loop resumes only
					// when show() posts the message again.
					if (!vPlayerHandler.hasMessages(VIDEO_SEEKTO)) {
						mProgress.setProgress(mVideoView.getCurrentPosition());
						sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 1000);
					}
				}
				break;
				case MSG_HIDE_SYSTEM_UI: {
					showSystemUi(false);
					// Not while the user has paused, nor after onPause paused it (onResume restarts
					// it).
					if (!mUserPaused && !mNeedResume) {
						mVideoView.start();
					}
				}
				break;
				// Runs once a second while the controller is shown; hide() removes it.
				case MSG_TIME_TICK: {
					mDateTime.setText(StringUtils.currentTimeString());
					mCurrentTime.setText(generateTime(mVideoView.getCurrentPosition()));
					sendEmptyMessageDelayed(MSG_TIME_TICK, 1000);
					break;
				}
				case MSG_HIDE_PLAY_PAUSE: {
					mPauseButton.setVisibility(View.GONE);
					break;
				}
				case OPEN_START: {
					mBufferPercent = 0;
					mBufferStarted = false;
					mVideoLoadingText.setText(R.string.video_layout_loading);
					setVideoLoadingLayoutVisibility(View.VISIBLE);
				}
				break;
				case OPEN_SUCCESS: {
					if (vPlayerHandler.hasMessages(VIDEO_REOPEN_CHECK)) {
						vPlayerHandler.removeMessages(VIDEO_REOPEN_CHECK);
					}
					mEndTime.setText(generateTime(mVideoView.getDuration()));
					mProgress.setMax(mVideoView.getDuration());
					// The loading layout is hidden here only if buffering never started. If
					// onPlayingBufferCache had already reported, for example, 40 percent, the
					// layout stays until BUFFER_COMPLETE.
					if (!(mBufferPercent == 0 && !mBufferStarted)) {
						break;
					}
					setVideoLoadingLayoutVisibility(View.GONE);
				}
				break;
				case VIDEO_SEEKTO: {
					mVideoView.seekTo(mProgress.getSecondaryProgress());
					mPauseButton.setVisibility(View.GONE);
					break;
				}
				case VIDEO_REOPEN_CHECK: {
					Logger.e("[VideoActivity]VIDEO_REOPEN_CHECK...VIDEO_REOPEN_CHECK....");
					if (mHasReOpen) {
						waitReOpen();
					}
				}
				break;
				case VIDEO_PAUSE_OR_START: {
					doPauseResume();
					break;
				}
				case BUFFER_START: {
					mBufferStarted = true;
					mBufferPercent = 0;
					mVideoLoadingText.setText(R.string.video_layout_loading);
					setVideoLoadingLayoutVisibility(View.VISIBLE);
					// If buffering has not finished within 10 seconds, BUFFER_RECONNECT fires;
					// BUFFER_COMPLETE cancels it.
					vPlayerHandler.sendEmptyMessageDelayed(BUFFER_RECONNECT, 10 * 1000);
					break;
				}
				case BUFFER_PROGRESS: {
					// A 0 percent report leaves the plain loading text in place.
					if (mBufferPercent > 0) {
						mVideoLoadingText.setText(getString(R.string.video_layout_buffering_progress, mBufferPercent));
					}
					break;
				}
				case BUFFER_COMPLETE: {
					mBufferStarted = false;
					mBufferPercent = 100;
					vPlayerHandler.removeMessages(BUFFER_RECONNECT);
					setVideoLoadingLayoutVisibility(View.GONE);
					break;
				}
				case BUFFER_RECONNECT: {
					// Reopens only if no buffering progress was reported during the 10 seconds;
					// any nonzero percent cancels the retry.
					if (mBufferPercent != 0) {
						break;
					}
					mVideoLoadingText.setText(R.string.video_try_again);
					reOpen();
					break;
				}
				case VIDEO_SHOW_OR_HIDE: {
					mOperationText.setVisibility(View.GONE);
					if (!mShowing) {
						show(DEFAULT_TIME_OUT, SHOW_TYPE_ALL);
					} else {
						hide();
					}
					break;
				}
			}
		}
	};

	@Override
	public void onPrepared() {
		if (vPlayerHandler.hasMessages(VIDEO_REOPEN_CHECK)) {
			vPlayerHandler.removeMessages(VIDEO_REOPEN_CHECK);
		}
		vPlayerHandler.sendEmptyMessage(OPEN_SUCCESS);
	}

	/**
	 * Splits a value counted in seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5,
	 * shown as 01:02:05. Values under an hour drop the hours field, so 125 becomes 02:05.
	 */
	public static String generateTime(int second) {
		int hh = second / 3600;
		int mm = second % 3600 / 60;
		int ss = second % 60;
		return hh > 0 ? String.format("%02d:%02d:%02d", hh, mm, ss) : String.format("%02d:%02d", mm, ss);
	}

	@Override
	public void onPlayingBufferCache(int percent) {
		mBufferPercent = percent;
		vPlayerHandler.sendEmptyMessage(BUFFER_PROGRESS);
	}

	private void setVideoLoadingLayoutVisibility(int visibility) {
		if (mVideoLoadingLayout != null) {
			mVideoLoadingLayout.setVisibility(visibility);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showSystemUi(boolean visible) {
		if (DeviceUtils.hasHoneycomb()) {
			int flag = visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LOW_PROFILE;
			mViewRoot.setSystemUiVisibility(flag);

		}
	}


	/**
	 * Stops the clock and progress loops and slides both bars out. mShowing is cleared even if
	 * starting an animation throws IllegalArgumentException.
	 */
	public void hide() {
		if (mShowing) {
			try {
				mOperationText.setVisibility(View.GONE);
				vPlayerHandler.removeMessages(MSG_TIME_TICK);
				vPlayerHandler.removeMessages(MSG_SHOW_PROGRESS);
				mControlsLayout.startAnimation(mAnimSlideOutTop);
				mSystemInfoLayout.startAnimation(mAnimSlideOutBottom);
			} catch (IllegalArgumentException ex) {
				Logger.d("MediaController already removed");
			}

			mShowing = false;
		}
	}

	public void show() {
		show(DEFAULT_TIME_OUT, SHOW_TYPE_ALL);
	}

	public void show(int timeout) {
		show(timeout, SHOW_TYPE_ALL);
	}

	/**
	 * A nonzero timeout restarts the fade-out timer, so repeated calls keep the controller up, and
	 * 0 leaves it up until hide(). When the controller is already showing, only the timer is
	 * refreshed and type is ignored.
	 */
	public void show(int timeout, int type) {
		if (timeout != 0) {
			vPlayerHandler.removeMessages(MSG_FADE_OUT);
			vPlayerHandler.sendMessageDelayed(vPlayerHandler.obtainMessage(MSG_FADE_OUT), timeout);
		}

		if (!mShowing) {
			// Cancels a pending system UI hide, which would also call start() on the video.
			vPlayerHandler.removeMessages(MSG_HIDE_SYSTEM_UI);
			showSystemUi(true);
			switch (type) {
				case SHOW_TYPE_PROGRESS:
					mControlsLayout.setVisibility(View.VISIBLE);
					mSystemInfoLayout.setVisibility(View.GONE);
					mControlsLayout.startAnimation(mAnimSlideInTop);
					break;
				case SHOW_TYPE_PANEL:
					mControlsLayout.setVisibility(View.GONE);
					mSystemInfoLayout.setVisibility(View.VISIBLE);
					mSystemInfoLayout.startAnimation(mAnimSlideInBottom);
					break;
				case SHOW_TYPE_ALL:
					mControlsLayout.setVisibility(View.VISIBLE);
					mSystemInfoLayout.setVisibility(View.VISIBLE);
					mControlsLayout.startAnimation(mAnimSlideInTop);
					mSystemInfoLayout.startAnimation(mAnimSlideInBottom);
					break;
			}
			mOperationText.setVisibility(View.GONE);

			mMediaController.setVisibility(View.VISIBLE);
			vPlayerHandler.sendEmptyMessage(MSG_TIME_TICK);
			vPlayerHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);

			mShowing = true;
		}
	}

	/**
	 * Records a pause that came from the user, so MSG_HIDE_SYSTEM_UI will not restart playback.
	 * The play icon is shown for 500 ms after pausing, while the pause icon stays up.
	 */
	private void updatePausePlay() {
		mUserPaused = !mVideoView.isPlaying();
		mPauseButton.setVisibility(View.VISIBLE);
		if (mVideoView.isPlaying()) {
			mPauseButton.setImageResource(R.drawable.mediacontroller_pause);
		} else {
			mPauseButton.setImageResource(R.drawable.mediacontroller_play);
			vPlayerHandler.sendEmptyMessageDelayed(MSG_HIDE_PLAY_PAUSE, 500);
		}
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
		}

		// Seeks only when the drag ends; moves during the drag are ignored.
		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			mVideoView.seekTo(bar.getProgress());
		}
	};

	private long mOKKeyTime = System.currentTimeMillis();

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mMediaController.getVisibility() == View.VISIBLE) {
					hide();
				} else {
					ret = super.dispatchKeyEvent(event);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// The first press shows only the progress bar, which hides the info panel, so
				// later presses take the seek branch until the panel is shown again.
				if (mMediaController.getVisibility() == View.GONE) {
					show(DEFAULT_TIME_OUT, SHOW_TYPE_PROGRESS);
					doRewindOrFastforward(keyCode);
				} else if (mSystemInfoLayout.getVisibility() == View.GONE) {
					show(DEFAULT_TIME_OUT, SHOW_TYPE_PROGRESS);
					doRewindOrFastforward(keyCode);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					show(DEFAULT_TIME_OUT, SHOW_TYPE_PANEL);
					switchLiveCategory(keyCode);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					show();
				}
				ret = super.dispatchKeyEvent(event);
				break;
			case KeyEvent.KEYCODE_MENU:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					mMediacontrollerMenu.performClick();
				}
				ret = super.dispatchKeyEvent(event);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Pause and resume toggle only while the controller is hidden, so the center key
				// can reach focused controls when it is shown.
				if (event.getAction() == KeyEvent.ACTION_UP && !mShowing) {
					if (mVideoView.isPlaying()) {
						mVideoView.pause();
						updatePausePlay();
					} else {
						mVideoView.resume();
						updatePausePlay();
					}
				}
				ret = super.dispatchKeyEvent(event);
				break;
			default:
				ret = super.dispatchKeyEvent(event);
				break;
		}
		return ret;
	}

	private void switchLiveCategory(int keyCode) {
		if ("live".equals(mType)) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				mLeftPanel.preLiveChannel();
			} else {
				mLeftPanel.nextLiveChannel();
			}
		}
	}

	/**
	 * Steps a pending seek target by 10 and clamps it to the range from 0 to the duration. With no
	 * seek pending, the target starts at the current position unless the secondary bar already
	 * holds a larger value. For example, at position 100 a left press targets 90, and another
	 * press within 3 seconds targets 80.
	 */
	private void doRewindOrFastforward(int keyCode) {
		mPauseButton.setVisibility(View.VISIBLE);
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			mPauseButton.setImageResource(R.drawable.mediacontroller_rewind);
		} else {
			mPauseButton.setImageResource(R.drawable.mediacontroller_fast_forward);
		}

		int seekto = mProgress.getSecondaryProgress();
		int currentPosition = mVideoView.getCurrentPosition();
		if (!this.vPlayerHandler.hasMessages(VIDEO_SEEKTO) && seekto < currentPosition) {
			seekto = currentPosition;
		}

		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			seekto -= 10;
			if (seekto <= 0) {
				seekto = 0;
			}
		} else {
			seekto += 10;
			if (seekto > mVideoView.getDuration()) {
				seekto = mVideoView.getDuration();
			}
		}

		mOperationText.setVisibility(View.VISIBLE);
		mOperationText.setText(generateTime(seekto));

		// Progress is set to 0 so the secondary bar shows the target. The real seek happens
		// DEFAULT_TIME_OUT after the last step, because each step restarts the delay.
		mProgress.setProgress(0);
		mProgress.setSecondaryProgress(seekto);
		vPlayerHandler.removeMessages(VIDEO_SEEKTO);
		vPlayerHandler.sendEmptyMessageDelayed(VIDEO_SEEKTO, DEFAULT_TIME_OUT);
	}

	/**
	 * Shared by long press and VIDEO_PAUSE_OR_START; the icon is refreshed after the state
	 * changes.
	 */
	private void doPauseResume() {
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		} else {
			mVideoView.resume();
		}
		updatePausePlay();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	private class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			doPauseResume();
			super.onLongPress(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mShowing) {
				hide();
			} else {
				show();
			}
			return super.onSingleTapConfirmed(e);
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mediacontroller_menu: {
				new VideoMenuDialog(this, this).show();
				break;
			}
		}
	}

	@Override
	public int getNextVideoMode(int videoMode) {
		int ret = videoMode;
		switch (videoMode) {
			case VIDEO_LAYOUT_SCALE:
				ret = VIDEO_LAYOUT_STRETCH;
				break;
			case VIDEO_LAYOUT_STRETCH:
				ret = VIDEO_LAYOUT_SCALE;
				break;
		}
		return ret;
	}

	@Override
	public int getVideoModeName(int videoMode) {
		// Any mode other than SCALE is labelled as stretch.
		return videoMode == VIDEO_LAYOUT_SCALE ? R.string.video_fit_screen
				: R.string.video_stretch;
	}

	@Override
	public void switchVideoMode(int videoMode) {
		// An unchanged mode does nothing; a new mode reopens the video so waitReOpen can apply it.
		if (this.mVideoMode != videoMode) {
			this.mVideoMode = videoMode;
			reOpen();
		}
	}

	@Override
	public void switchCodec(boolean isHWCodec) {
		// Reopens only when the codec choice actually changes.
		if (this.mIsHWCodec != isHWCodec) {
			this.mIsHWCodec = isHWCodec;
			reOpen();
		}
	}

	/**
	 * Cache size cannot be changed here: the switch does nothing, and the name and next-size
	 * helpers return null and 0.
	 */
	@Override
	public void switchCacheSize(int videoCacheSize) {
	}

	@Override
	public String getVideoCacheSizeName(int videoCacheSize) {
		return null;
	}

	@Override
	public int getNextVideoCacheSize(int videoCacheSize) {
		return 0;
	}
}
