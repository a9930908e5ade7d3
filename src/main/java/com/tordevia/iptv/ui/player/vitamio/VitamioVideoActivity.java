/*
 * Plays a video stream with the Vitamio MediaPlayer in a full-screen activity and drives its
 * on-screen controller from remote-control keys and touch gestures. Intent extras are parsed into
 * fields, loadView wires the views once and hands the URI to the VitamioVideoView, and the
 * player's prepared, info, buffering and completion callbacks post codes to one Handler that
 * updates the loading overlay, seek bar and clock on the main thread. Delayed messages act as
 * timers: a 5 s open watchdog, a 30 s buffering reconnect, a 3 s controller fade-out and a
 * deferred seek. The position is stored in preferences under the URI on pause, back and reopen,
 * and read back once the stream is prepared. reOpen rewrites the activity's own intent and reruns
 * parseIntent and loadView, so one view and one handler serve every stream or episode.
 */
package com.tordevia.iptv.ui.player.vitamio;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.core.log.Logger;
import com.tordevia.core.os.ThreadTask;
import com.tordevia.core.preference.PreferenceUtils;
import com.tordevia.core.utils.DeviceUtils;
import com.tordevia.core.utils.FileUtils;
import com.tordevia.core.utils.StringUtils;
import com.tordevia.core.utils.ToastUtils;
import com.tordevia.iptv.api.BaseAPI;
import com.tordevia.iptv.ui.player.IPlayer;
import com.tordevia.iptv.ui.player.VideoBaseActivity;
import com.tordevia.iptv.ui.player.VideoEpisodeView;
import com.tordevia.iptv.ui.player.VideoMenuDialog;
import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as its own listener for every player event it handles and as the IPlayer handed to
 * VideoMenuDialog.
 */
public class VitamioVideoActivity extends VideoBaseActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, View.OnClickListener,
        IPlayer, MediaPlayer.OnBufferingUpdateListener {

    public final static int RESULT_FAILED = -7;

    /**
     * Layout mode values passed to setVideoLayout; getNextVideoMode cycles through them and
     * getVideoModeName maps them to labels.
     */
    public final static int VIDEO_LAYOUT_ORIGIN = 0;
    public final static int VIDEO_LAYOUT_SCALE = 1;
    public final static int VIDEO_LAYOUT_STRETCH = 2;
    public final static int VIDEO_LAYOUT_ZOOM = 3;
    public final static int VIDEO_LAYOUT_SCALE_ZOOM = 4;

    /**
     * Loaded by loadAnimations. Slide-out-bottom runs on the info panel and its end hides the
     * whole controller; slide-in-top runs on the top controls and its end fills the side panel.
     */
    private Animation mAnimSlideOutBottom;
    private Animation mAnimSlideOutTop;
    private Animation mAnimSlideInBottom;
    private Animation mAnimSlideInTop;

    /**
     * Which controller parts show() reveals: PROGRESS shows only the top controls, PANEL only the
     * info panel, ALL both.
     */
    public final static int SHOW_TYPE_PROGRESS = 0;
    public final static int SHOW_TYPE_PANEL = 1;
    public final static int SHOW_TYPE_ALL = 2;

    private Uri mUri;

    /**
     * Copied from intent extras by parseIntent and passed on to the episode panel; any extra not
     * present is null.
     */
    private String mVid;
    private String mJson;
    private String mType;
    private String mCategory;
    private String mDisplayName;

    private int mSurfaceWidth;
    private int mSurfaceHeight;
    public int mVideoHeight;

    /**
     * Set by onCompletion when the stream really ended, so savePosition stores -1 and the next
     * open starts from the beginning; reOpen clears it.
     */
    private boolean mEnd = false;

    /**
     * From the "fromStart" extra; when true, OPEN_SUCCESS skips the seek to the saved position and
     * getStartPosition returns -1.
     */
    private boolean mFromStart;
    /**
     * Set by onPause only when it paused a playing video; onResume restarts and clears it, and
     * while it is set MSG_HIDE_SYSTEM_UI does not start playback.
     */
    private boolean mNeedResume;
    /** 用户暂停了播放:隐藏系统UI时不再自动播放 */
    private boolean mUserPaused;
    /**
     * True between show() and hide(); taps and VIDEO_SHOW_OR_HIDE toggle on it, and the center key
     * only pauses or plays while it is false.
     */
    private boolean mShowing;

    /**
     * Codes for UI timers run by vPlayerHandler.
     */
    private final static int MSG_FADE_OUT = 1;
    private final static int MSG_SHOW_PROGRESS = 2;
    private final static int MSG_HIDE_SYSTEM_UI = 3;
    private final static int MSG_TIME_TICK = 4;
    private final static int MSG_HIDE_PLAY_PAUSE = 5;

    /**
     * Codes posted from player callbacks so that view updates happen on the main thread.
     */
    private final static int OPEN_START = 10;
    private final static int BUFFER_START = 11;
    private final static int BUFFER_PROGRESS = 12;
    private final static int BUFFER_COMPLETE = 13;
    private final static int BUFFER_RECONNECT = 14;
    private final static int OPEN_SUCCESS = 21;

    /**
     * VIDEO_SEEKTO is the deferred seek; while it is queued, a seek is pending and the progress
     * loop and step logic treat the seek bar's secondary progress as the target.
     */
    private final static int VIDEO_SEEKTO = 22;
    private final static int VIDEO_REOPEN_CHECK = 23;
    private final static int VIDEO_PAUSE_OR_START = 24;
    private final static int VIDEO_SHOW_OR_HIDE = 25;

    /**
     * Last extra value of MEDIA_INFO_DOWNLOAD_RATE_CHANGED; shown only on the next
     * BUFFER_PROGRESS.
     */
    private int mDownloadRate = 0;
    /**
     * Updated by onBufferingUpdate and reset to 0 at open and buffer start; BUFFER_RECONNECT
     * reopens only while it is still 0.
     */
    private int mBufferPercent;
    private boolean mBufferStarted;

    /**
     * From the "episodeIndex" extra, -1 when absent; appended to the title for shows.
     */
    private int mEpisodeIndex;
    private boolean mHasReOpen = false;
    /**
     * Milliseconds used for the controller fade-out, the deferred seek and the delay before the
     * system UI is hidden again.
     */
    private static final int DEFAULT_TIME_OUT = 3000;

    // Controls
    public VitamioVideoView mVideoView;
    private View mVideoLoadingLayout;
    private TextView mVideoLoadingText;
    private TextView mOperationText;
    private View mSystemInfoLayout;

    private View mMediaController;
    private View mControlsLayout;
    private TextView mEndTime, mCurrentTime;
    private TextView mFileName;
    private TextView mDateTime;
    private VideoEpisodeView mLeftPanel;
    private ImageView mMediacontrollerMenu;
    private ImageView mPauseButton;
    private SeekBar mProgress;
    private View mViewRoot;

    /**
     * Runs every view update and timer on the main thread; hasMessages and removeMessages on a
     * code serve as the is-pending check and the cancel for each timer.
     */
    private Handler vPlayerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:

                    // While a deferred seek is pending the 1 s loop ends here, so it cannot
                    // overwrite the target shown on the seek bar; only a later show() starts it
                    // again.
                    if (!vPlayerHandler.hasMessages(VIDEO_SEEKTO)) {
                        mProgress.setProgress(mVideoView.getCurrentPosition());
                        sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 1000L);
                    }
                    break;

                case MSG_TIME_TICK:
                    // Clock and elapsed time refresh every second until hide() removes
                    // MSG_TIME_TICK.
                    mDateTime.setText(StringUtils.currentTimeString());
                    mCurrentTime.setText(generateTime(mVideoView.getCurrentPosition()));
                    sendEmptyMessageDelayed(MSG_TIME_TICK, 1000L);
                    break;

                case MSG_FADE_OUT:
                    hide();
                    break;

                case MSG_HIDE_PLAY_PAUSE:
                    mPauseButton.setVisibility(View.GONE);
                    break;

                // This message also restarts playback, not just the system UI hide, unless the user
                // paused or onPause did (onResume restarts it). show() cancels it so the controller
                // can stay up.
                case MSG_HIDE_SYSTEM_UI:
                    showSystemUi(false);
                    if (!mUserPaused && !mNeedResume)
                        mVideoView.start();
                    break;

                case OPEN_START:
                    mBufferPercent = 0;
                    mBufferStarted = false;
                    mVideoLoadingText.setText(R.string.video_layout_loading);
                    setVideoLoadingLayoutVisibility(View.VISIBLE);
                    break;

                // Pauses playback and arms a 30 s reconnect; BUFFER_COMPLETE cancels it, otherwise
                // BUFFER_RECONNECT reopens if no buffering progress arrived.
                case BUFFER_START:
                    mBufferStarted = true;
                    mBufferPercent = 0;
                    mVideoView.pause();
                    mVideoLoadingText.setText(R.string.video_layout_loading);
                    setVideoLoadingLayoutVisibility(View.VISIBLE);
                    vPlayerHandler.sendEmptyMessageDelayed(BUFFER_RECONNECT, 30000);
                    break;

                case BUFFER_COMPLETE:
                    mBufferStarted = false;
                    mBufferPercent = 100;
                    vPlayerHandler.removeMessages(BUFFER_RECONNECT);
                    setVideoLoadingLayoutVisibility(View.GONE);
                    mVideoView.start();
                    break;

                case BUFFER_PROGRESS:
                    // At 0 the plain loading text stays; at 40 percent and a rate of 250 the text
                    // becomes the buffering string for 40 followed by " , 250 Kb/s".
                    if (mBufferPercent > 0)
                        mVideoLoadingText.setText(getString(R.string.video_layout_buffering_progress, mBufferPercent)
                                + " , " + mDownloadRate + " Kb/s");
                    break;

                case BUFFER_RECONNECT:
                    if (mBufferPercent == 0) {

                        mVideoLoadingText.setText(R.string.video_try_again);

                        reOpen();
                    }
                    break;

                case OPEN_SUCCESS:
                    if (vPlayerHandler.hasMessages(VIDEO_REOPEN_CHECK)) {
                        vPlayerHandler.removeMessages(VIDEO_REOPEN_CHECK);
                    }

                    // Same preference key that switchCacheSize writes; the default 524288 is 512 ×
                    // 1024.
                    mVideoCacheSize = PreferenceUtils.getInt("vplayer_sub_size", 524288);
                    mVideoView.setBufferSize(mVideoCacheSize);
                    // Resumes at the saved position only for non-live streams; getStartPosition
                    // gives -1 when nothing was saved or the end was reached, which skips the
                    // seek.
                    if (!mFromStart && !"live".equals(mType)) {
                        int startPosition = getStartPosition();
                        if (startPosition > 0) {
                            mVideoView.seekTo(startPosition);
                        }
                    }

                    mEndTime.setText(generateTime(mVideoView.getDuration()));
                    // The seek bar's max is the duration, so player positions go into it
                    // unchanged.
                    mProgress.setMax(mVideoView.getDuration());
                    mProgress.setSecondaryProgress(0);

                    // Hides the overlay only if buffering has not begun; otherwise BUFFER_COMPLETE
                    // hides it.
                    if (mBufferPercent == 0 && !mBufferStarted)
                        setVideoLoadingLayoutVisibility(View.GONE);
                    break;

                case VIDEO_SEEKTO:
                    // The target was left in the secondary progress by doRewindOrFastforward.
                    mVideoView.seekTo(mProgress.getSecondaryProgress());
                    mPauseButton.setVisibility(View.GONE);
                    mOperationText.setVisibility(View.GONE);
                    break;

                // This watchdog is armed 5 s after each setVideoPath and cleared by onPrepared,
                // OPEN_SUCCESS and onCompletion. It reopens only while mHasReOpen is true.
                case VIDEO_REOPEN_CHECK:
                    Logger.e("[VideoActivity]VIDEO_REOPEN_CHECK...VIDEO_REOPEN_CHECK....");
                    if (mHasReOpen)
                        reOpen();
                    break;

                case VIDEO_PAUSE_OR_START:
                    doPauseResume();
                    break;

                // Toggles the controller the same way a single tap does.
                case VIDEO_SHOW_OR_HIDE:
                    mOperationText.setVisibility(View.GONE);
                    if (mShowing) {
                        hide();
                    } else {
                        show();
                    }

                    break;
            }
        }

    };

    /**
     * Seeks only when a drag ends, so moving the thumb does not issue a seek per step.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mVideoView.seekTo(seekBar.getProgress());
        }
    };

    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoMode = VIDEO_LAYOUT_SCALE;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // When the Vitamio libraries are not ready, nothing else is set up and mVideoView stays
        // null, which is why later lifecycle methods check it.
        if (LibsChecker.checkVitamioLibs(this)) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            mGestureDetector = new GestureDetector(this, new VideoGestureListener());
            // parseIntent has already called finish() when the intent carries no URI.
            if (!parseIntent(getIntent()))
                return;

            loadView(R.layout.activity_video_vitamio);
            loadAnimations();

            // For shows the episode panel is filled and loaded at once; for live streams this
            // happens each time the top controls slide in.
            if ("show".equals(mType)) {
                mLeftPanel.setData(this, mCategory, mVid, mJson, mType, mEpisodeIndex, mDisplayName);
                mLeftPanel.loadDemandEpisode(false);
            }
        }
    }

    private void loadView(int resId) {
        // Views and listeners are wired once, on the first call. Later calls from reOpen only set
        // the name and the new path and rearm the watchdog.
        if (mVideoView == null) {
            setContentView(resId);
            getWindow().setBackgroundDrawable(null);
            mViewRoot = findViewById(R.id.video_root);
            mVideoView = (VitamioVideoView) findViewById(R.id.video);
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
            mVideoView.setOnBufferingUpdateListener(this);

            mMediacontrollerMenu.setOnClickListener(this);

            showSystemUi(false);

        }

        // The name is set before the path so the title is ready when the controller first shows;
        // onPrepared later posts OPEN_SUCCESS.
        setFileName();
        mVideoView.setVideoPath(mUri.toString());

        // Removing first keeps a single watchdog pending, so a timer from an earlier open cannot
        // fire against the new stream.
        if (vPlayerHandler.hasMessages(VIDEO_REOPEN_CHECK))
            vPlayerHandler.removeMessages(VIDEO_REOPEN_CHECK);
        vPlayerHandler.sendEmptyMessageDelayed(VIDEO_REOPEN_CHECK, 5000);
    }

    /**
     * Resolves a playable URL on a background thread: a JSON response with an "add" key yields
     * path plus that value, and any other response, empty body or parse error yields null.
     */
    private void loadVideoPath(final String path) {
        new ThreadTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setVideoLoadingLayoutVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... arg0) {
                Logger.e("[VitamioVideoActivity]loadVideoPath...222:http://auth.example/authorization.php?realpath=" + path);
                String body = BaseAPI.getRequestString("http://auth.example/authorization.php?realpath=" + path, null);
                Logger.e("[VitamioVideoActivity]loadVideoPath...body:" + body);
                String url = null;
                if (!StringUtils.isEmpty(body))
                    try {
                        JSONObject json = new JSONObject(body);
                        if (json != null) {
                            if (json.has("add"))
                                url = path + json.optString("add");
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }

                return url;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // No resolved URL ends the activity after a toast.
                if (StringUtils.isEmpty(result)) {
                    ToastUtils.showToast(R.string.video_url_check_faild);
                    finish();
                    return;
                }

                mVideoView.setVideoPath(result);

                if (vPlayerHandler.hasMessages(VIDEO_REOPEN_CHECK))
                    vPlayerHandler.removeMessages(VIDEO_REOPEN_CHECK);
                vPlayerHandler.sendEmptyMessageDelayed(VIDEO_REOPEN_CHECK, 5000);
            }
        }.execute();
    }

    /**
     * Derives a title from mUri only when no displayName extra was given; a non-file URI whose
     * path ends in /a/b.mp4 gives b.mp4, a file or scheme-less URI goes through FileUtils.getName.
     */
    private void setFileName() {
        if (mUri != null) {
            String name = null;
            if (mUri.getScheme() != null && !mUri.getScheme().equals("file")) {
                name = mUri.getLastPathSegment();
            } else {
                name = FileUtils.getName(mUri.toString());
            }
            // A missing name shows the literal text "null".
            if (name == null)
                name = "null";

            if (mDisplayName == null)
                mDisplayName = name;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // For shows the episode index follows the name after a tab, e.g. index 3 gives
                    // the name, a tab and the episode-3 suffix.
                    if ("show".equals(mType))
                        mFileName.setText(String.format("%s\t第%d集", mDisplayName, mEpisodeIndex));
                    else
                        mFileName.setText(mDisplayName);
                }
            });
        }
    }

    /**
     * Must run before any show() or hide(), which start these animations.
     */
    private void loadAnimations() {
        mAnimSlideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        mAnimSlideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);

        mAnimSlideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        mAnimSlideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);

        mAnimSlideOutBottom.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMediaController.setVisibility(View.GONE);

                vPlayerHandler.removeMessages(MSG_HIDE_SYSTEM_UI);
                // Hiding the controller also queues MSG_HIDE_SYSTEM_UI, which calls start().
                // Playback therefore resumes DEFAULT_TIME_OUT after the controller slides out,
                // unless it was paused.
                vPlayerHandler.sendEmptyMessageDelayed(MSG_HIDE_SYSTEM_UI, DEFAULT_TIME_OUT);
            }
        });

        mAnimSlideInTop.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Live and show streams refresh and reveal the side panel each time the top
                // controls finish sliding in.
                if ("live".equals(mType) || "show".equals(mType)) {
                    mLeftPanel.setData(VitamioVideoActivity.this, mCategory, mVid, mJson, mType, mEpisodeIndex, mDisplayName);
                    mLeftPanel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns false after finishing when there is no data URI; otherwise copies every extra into
     * fields, so reOpen can reuse it on a rewritten intent.
     */
    private boolean parseIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            finish();
            return false;
        }

        String data = uri.toString();
        if (!data.equals(uri.toString())) {
            uri = Uri.parse(data);
        }

        Logger.e("[VitamioVideoActivity]parseIntent..." + data);
        mUri = uri;
        mVid = intent.getStringExtra("vid");
        mEpisodeIndex = intent.getIntExtra("episodeIndex", -1);

        mCategory = intent.getStringExtra("category");
        mType = intent.getStringExtra("type");
        mJson = intent.getStringExtra("json");
        mDisplayName = intent.getStringExtra("displayName");

        // Records the episode being opened under "show_vid_" plus the vid.
        if ("show".equals(mType)) {
            PreferenceUtils.putIntProcess("show_vid_" + mVid, mEpisodeIndex);
            Logger.e("[VitamioVideoActivity]parseIntent...key:show_vid_" + mVid + " value:" + mEpisodeIndex);
        }

        mFromStart = intent.getBooleanExtra("fromStart", false);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only what onPause itself paused, not a video the user paused.
        if (mVideoView != null && mNeedResume) {
            mVideoView.start();
            mNeedResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on every pause, whether or not the video was playing.
        if (mVideoView != null) {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                mNeedResume = true;
            }

            savePosition();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending timers are dropped before the player is released so no queued message touches it
        // afterwards.
        vPlayerHandler.removeCallbacksAndMessages(null);
        if (mVideoView != null)
            mVideoView.release(true);
        super.onDestroy();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering start and end are posted to the handler; the download rate is only stored.
        // Returning true marks every info event as handled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                vPlayerHandler.sendEmptyMessage(BUFFER_START);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                vPlayerHandler.sendEmptyMessage(BUFFER_COMPLETE);
                break;

            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                mDownloadRate = extra;
                break;
        }
        return true;
    }

    /**
     * Writes two entries keyed by the URI string: the URI itself maps to "elapsed / total" text
     * from generateTime, and URI + ".last" maps to the raw position, or -1 after a real end.
     */
    private void savePosition() {
        if (mVideoView != null && mUri != null) {
            PreferenceUtils.put(mUri.toString(), generateTime(mVideoView.getCurrentPosition()) + " / "
                    + generateTime(mVideoView.getDuration()));

            if (mEnd)
                PreferenceUtils.put(mUri + ".last", -1);
            else
                PreferenceUtils.put(mUri + ".last", mVideoView.getCurrentPosition());
        }
    }

    /**
     * Returns -1 when fromStart is set, nothing was saved, or the stored value is not an int (the
     * ClassCastException is swallowed).
     */
    private int getStartPosition() {
        int startPosition = -1;
        if (!mFromStart) {
            try {
                startPosition = PreferenceUtils.getInt(mUri + ".last", -1);
            } catch (ClassCastException e) {
            }
        }
        return startPosition;
    }

    /**
     * Saves and releases only when the player is in playback state. Only fromStart, displayName,
     * episodeIndex and the URI are replaced on the intent, so vid, type, category and json carry
     * over through parseIntent.
     */
    @Override
    public void reOpen(Uri uri, String displayName, boolean fromStart, int index) {
        if (mVideoView.isInPlaybackState()) {
            savePosition();
            mVideoView.release(true);
        }
        mEnd = false;

        Intent intent = getIntent();
        intent.putExtra("fromStart", fromStart);
        intent.putExtra("displayName", displayName);
        intent.putExtra("episodeIndex", index);
        intent.setData(uri);
        parseIntent(intent);
        mUri = uri;

        if (mViewRoot != null)
            mViewRoot.invalidate();

        // With mVideoView already set, loadView only updates the title, sets the new path and
        // rearms the watchdog.
        loadView(R.layout.activity_video_vitamio);
    }

    @Override
    public void reOpen(Uri uri, String displayName, boolean fromStart) {
        if (mVideoView.isInPlaybackState()) {
            savePosition();
            mVideoView.release(true);
        }
        mEnd = false;

        Intent intent = getIntent();
        intent.putExtra("fromStart", fromStart);
        intent.putExtra("displayName", displayName);
        intent.setData(uri);
        parseIntent(intent);
        mUri = uri;

        if (mViewRoot != null)
            mViewRoot.invalidate();

        loadView(R.layout.activity_video_vitamio);

    }

    @Override
    public void reOpen() {
        reOpen(mUri, mDisplayName, false);
    }

    /**
     * Splits the value into hours, minutes and seconds; 3725 gives "01:02:05", while 125 has no
     * hours and gives "02:05".
     */
    public static String generateTime(int second) {
        int hours = second / 3600;
        int minutes = second % 3600 / 60;
        int seconds = second % 60;

        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d",
                minutes, seconds);
    }

    /**
     * Does nothing until loadView has found the loading layout.
     */
    private void setVideoLoadingLayoutVisibility(int visibility) {
        if (mVideoLoadingLayout != null)
            mVideoLoadingLayout.setVisibility(visibility);
    }

    /**
     * The | binds tighter than ?:, so false yields LOW_PROFILE | HIDE_NAVIGATION and true yields
     * VISIBLE alone; below Honeycomb nothing changes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showSystemUi(boolean visible) {
        if (DeviceUtils.hasHoneycomb()) {
            int flag = visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            mViewRoot.setSystemUiVisibility(flag);
        }
    }

    /**
     * Stops the clock and progress loops and starts both slide-outs; the controller itself becomes
     * GONE only when the bottom slide-out ends. mShowing is cleared even if starting the
     * animations throws.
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
     * A nonzero timeout restarts the fade-out timer on every call, even while showing, so each key
     * press keeps the controller up; 0 leaves it up until hide(). The reveal runs only when
     * hidden, and first cancels the pending system UI hide, which would otherwise restart
     * playback.
     */
    public void show(int timeout, int showType) {
        if (timeout != 0) {
            vPlayerHandler.removeMessages(MSG_FADE_OUT);
            vPlayerHandler.sendMessageDelayed(vPlayerHandler.obtainMessage(MSG_FADE_OUT), timeout);
        }
        if (!mShowing) {
            vPlayerHandler.removeMessages(MSG_HIDE_SYSTEM_UI);

            showSystemUi(true);

            switch (showType) {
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
     * Called right after pause or start, so mUserPaused mirrors the new player state and keeps
     * MSG_HIDE_SYSTEM_UI from restarting a paused video.
     */
    private void updatePausePlay() {
        mUserPaused = !mVideoView.isPlaying();
        mPauseButton.setVisibility(View.VISIBLE);

        Logger.e("[VitamioVideoActivity]updatePausePlay..." + mVideoView.isPlaying());
        if (mVideoView.isPlaying()) {
            // While playing, the icon is hidden again after 500 ms. While paused, it stays visible.
            mPauseButton.setImageResource(R.drawable.mediacontroller_play);
            vPlayerHandler.sendEmptyMessageDelayed(MSG_HIDE_PLAY_PAUSE, 500);
        } else {
            mPauseButton.setImageResource(R.drawable.mediacontroller_pause);
        }
    }

    private long mOKKeyTime = System.currentTimeMillis();

    /**
     * Up and down show the full controller on release. Left and right are always consumed. Center
     * and enter pause or play only while the controller is hidden. Back hides a visible controller
     * instead of leaving. Menu opens the menu dialog on release.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    show();
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // With the controller hidden, a seek step runs on every event of the key, not only
                // on its release.
                if (mMediaController.getVisibility() == View.GONE) {
                    doRewindOrFastforward(keyCode);
                } else {
                    // With the info panel hidden the keys seek in progress-only mode; with it
                    // visible they switch live channels on release instead.
                    if (mSystemInfoLayout.getVisibility() == View.GONE) {
                        show(DEFAULT_TIME_OUT, SHOW_TYPE_PROGRESS);
                        doRewindOrFastforward(keyCode);
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        show(DEFAULT_TIME_OUT, SHOW_TYPE_PANEL);
                        switchLiveCategory(keyCode);
                    }
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (!mShowing) {
                        if (mVideoView.isPlaying()) {
                            mVideoView.pause();
                            updatePausePlay();
                        } else {
                            mVideoView.start();
                            updatePausePlay();
                        }
                    }
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                if (mMediaController.getVisibility() == View.VISIBLE) {
                    hide();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MENU:
                if (event.getAction() == KeyEvent.ACTION_UP)
                    mMediacontrollerMenu.performClick();
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only live streams react; for other types the key does nothing here.
     */
    private void switchLiveCategory(int keyCode) {
        if ("live".equals(mType)) {
            // Left goes to the previous channel, any other key to the next.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                mLeftPanel.preLiveChannel();
            else
                mLeftPanel.nextLiveChannel();
        }
    }

    /**
     * Steps a seek target by 10, clamped to 0 and the duration, and defers the seek by
     * DEFAULT_TIME_OUT. Without a pending seek the step starts from the larger of the old target
     * and the current position: at position 500 and target 0, right gives 510, and further presses
     * within 3 s give 520, 530 before the single seek fires.
     */
    private void doRewindOrFastforward(int keyCode) {
        mPauseButton.setVisibility(View.VISIBLE);
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            mPauseButton.setImageResource(R.drawable.mediacontroller_rewind);
        } else {
            mPauseButton.setImageResource(R.drawable.mediacontroller_fast_forward);
        }
        int pos = mProgress.getSecondaryProgress();
        int currentPosition = mVideoView.getCurrentPosition();
        if (!vPlayerHandler.hasMessages(VIDEO_SEEKTO) && pos < currentPosition)
            pos = currentPosition;

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            pos -= 10;
            if (pos <= 0)
                pos = 0;
        } else {
            pos += 10;
            if (pos > mVideoView.getDuration())
                pos = mVideoView.getDuration();
        }

        mOperationText.setVisibility(View.VISIBLE);
        mOperationText.setText(generateTime(pos));
        // Progress is zeroed so only the secondary bar, holding the target, is visible.
        mProgress.setProgress(0);
        mProgress.setSecondaryProgress(pos);

        vPlayerHandler.removeMessages(VIDEO_SEEKTO);
        vPlayerHandler.sendEmptyMessageDelayed(VIDEO_SEEKTO, DEFAULT_TIME_OUT);
    }

    /**
     * Used by long press and VIDEO_PAUSE_OR_START; updatePausePlay then records the resulting
     * state.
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
        // The detector is null when the library check failed in onCreate, and then touches go to
        // the default handling.
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(event))
            return true;
        else
            return super.onTouchEvent(event);
    }

    private class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mShowing) {
                hide();
            } else {
                show();
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            doPauseResume();
            super.onLongPress(e);
        }

        /**
         * Reporting the down event as handled makes onTouchEvent consume the gesture from its
         * start.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mediacontroller_menu:
                // The activity is passed both as context and as the IPlayer the dialog works on.
                VideoMenuDialog videoMenuDialog = new VideoMenuDialog(this, this);
                videoMenuDialog.show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The percent is stored here and shown by BUFFER_PROGRESS on the main thread.
        mBufferPercent = percent;
        vPlayerHandler.sendEmptyMessage(BUFFER_PROGRESS);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Logs the error and sends an analytics event with the what code through MobclickAgent,
        // then returns true to mark the error as handled; nothing here reopens the stream.
        Logger.e("[VideoActivity]onError: what:" + what + " extra:" + extra);
        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("what", "[Vitamio]" + what);
        MobclickAgent.onEvent(this, "VideoActivity", hash);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (vPlayerHandler.hasMessages(VIDEO_REOPEN_CHECK))
            vPlayerHandler.removeMessages(VIDEO_REOPEN_CHECK);

        // More than 10 seconds left counts as an early stop, and the stream is reopened at its
        // saved position. Otherwise the end is real: mEnd makes savePosition store -1, so the next
        // open starts from the beginning.
        if (mVideoView.getDuration() - mVideoView.getCurrentPosition() > 10) {
            reOpen();
        } else {
            Logger.e("[VitamioVideoActivity]onCompletion..." + mHasReOpen);
            mEnd = true;
            // A show that is not finishing advances the panel to the next episode; every other
            // case ends the activity.
            if ("show".equals(mType) && !isFinishing()) {
                mLeftPanel.nextEpisode();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepared stream ends the open watchdog; the rest of the setup runs as OPEN_SUCCESS on
        // the handler.
        if (vPlayerHandler.hasMessages(VIDEO_REOPEN_CHECK))
            vPlayerHandler.removeMessages(VIDEO_REOPEN_CHECK);

        vPlayerHandler.sendEmptyMessage(OPEN_SUCCESS);
    }

    /**
     * SCALE, SCALE_ZOOM and unknown modes all share the fit-screen label.
     */
    @Override
    public int getVideoModeName(int videoMode) {
        int name;
        switch (videoMode) {
            case VIDEO_LAYOUT_ORIGIN:
                name = R.string.video_original;
                break;
            case VIDEO_LAYOUT_STRETCH:
                name = R.string.video_stretch;
                break;
            case VIDEO_LAYOUT_ZOOM:
                name = R.string.video_crop;
                break;
            case VIDEO_LAYOUT_SCALE:
                name = R.string.video_fit_screen;
                break;
            case VIDEO_LAYOUT_SCALE_ZOOM:
                name = R.string.video_fit_screen;
                break;

            default:
                name = R.string.video_fit_screen;
                break;
        }
        return name;
    }

    /**
     * Cycles ORIGIN → SCALE → STRETCH → ZOOM → ORIGIN; SCALE_ZOOM and unknown values go to
     * STRETCH.
     */
    @Override
    public int getNextVideoMode(int videoMode) {
        int nextVideoMode = 0;
        switch (videoMode) {
            case VIDEO_LAYOUT_ORIGIN:
                nextVideoMode = VIDEO_LAYOUT_SCALE;
                break;
            case VIDEO_LAYOUT_STRETCH:
                nextVideoMode = VIDEO_LAYOUT_ZOOM;
                break;
            case VIDEO_LAYOUT_ZOOM:
                nextVideoMode = VIDEO_LAYOUT_ORIGIN;
                break;
            default:
                nextVideoMode = VIDEO_LAYOUT_STRETCH;
                break;
        }

        return nextVideoMode;
    }

    @Override
    public void switchVideoMode(int videoMode) {
        // Selecting the current mode again changes nothing.
        if (mVideoMode != videoMode) {
            mVideoMode = videoMode;
            mVideoView.setVideoLayout(mVideoMode);
            Logger.e("[VitamioVideoActivity]mVideoMode:" + mVideoMode);

        }
    }

    @Override
    public void switchCodec(boolean isHwCodec) {
    }

    @Override
    public void onBackPressed() {
        // Saving comes first because on ICS and later the process is killed at once, so onPause
        // and onDestroy do not run.
        savePosition();
        if (DeviceUtils.hasICS()) {
            Process.killProcess(Process.myPid());
        } else {
            finish();
        }
    }

    @Override
    public String getVideoCacheSizeName(int size) {
        // Integer division in kilobytes: 524288 gives "512K".
        return (size / 1024) + "K";
    }

    @Override
    public int getNextVideoCacheSize(int size) {
        // Cycles 512K → 1024K → 128K → 256K → 512K, and any other size also goes to 512K.
        int nextSize = 0;
        switch (size) {
            case 512 * 1024:
                nextSize = 1024 * 1024;
                break;
            case 1024 * 1024:
                nextSize = 128 * 1024;
                break;
            case 128 * 1024:
                nextSize = 256 * 1024;
                break;
            default:
                nextSize = 512 * 1024;
                break;
        }
        return nextSize;
    }

    @Override
    public void switchCacheSize(int size) {
        // Compares against the stored preference, not mVideoCacheSize; a new size is applied to
        // the view at once and saved so OPEN_SUCCESS uses it on later opens.
        if (mVideoView != null && size != PreferenceUtils.getInt("vplayer_sub_size", 524288)) {
            mVideoView.setBufferSize(size);
            mVideoCacheSize = size;
            PreferenceUtils.put("vplayer_sub_size", size);
        }
    }
}
