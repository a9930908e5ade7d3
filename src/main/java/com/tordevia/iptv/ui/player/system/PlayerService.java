/*
 * Runs a bound service that owns a single MediaPlayer and drives video playback for one client
 * listener at a time. A client binds through LocalBinder, calls initialize with a URI, a listener
 * and a start fraction, and then waits for callbacks. openVideo resets the player and calls
 * prepareAsync, after which onPrepared leads to openSuccess, which sets mInitialized, applies the
 * start seek and reports onOpenSuccess. Until then, the controls and getters that check
 * mInitialized do nothing or return 0. A phone listener pauses active playback when a call rings
 * or goes off-hook and records STATE_RINGING, which ringingState then reports.
 */
package com.tordevia.iptv.ui.player.system;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;

import com.tordevia.core.log.Logger;
import com.tordevia.core.vdownloader.utils.Log;

import java.io.IOException;

public class PlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {

    public final static int VPLYAER_NOTIFICATION_ID = 1;

    /**
     * Values stored in mCurrentState by setState; needResume treats NEED_RESUME and PREPARED as
     * resumable, and ringingState checks only RINGING.
     */
    public final static int STATE_PLAYING = 0;
    public final static int STATE_NEED_RESUME = 1;
    public final static int STATE_STOPPED = 2;
    public final static int STATE_RINGING = 3;
    public final static int STATE_PREPARED = -1;

    /**
     * Start position as a fraction of the duration, applied once by openSuccess; for example 0.25
     * on a 3,600,000 ms stream seeks to 900,000 ms.
     */
    private float mSeekTo = -1.0f;// < 0, noseek;
    private int mCurrentState;

    private final IBinder mBinder = new LocalBinder();
    private VPlayerListener mListener;

    // media player
    private MediaPlayer mPlayer;
    private Uri mUri;
    private Uri mOldUri;
    private String mTitle;
    private SurfaceHolder mSurfaceHolder;

    private TelephonyManager mTelephonyManager;

    private int mLastAudioTrack = -1;

    private int mLastSubTrackId = -1;
    private String mLastSubTrack;

    private long mMediaId = -1;

    /**
     * stop() only pauses, and the state becomes RINGING only if something was playing, so
     * ringingState stays false for calls that arrive while paused.
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // ring or in call
                    if (isPlaying()) {
                        stop();
                        setState(STATE_RINGING);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Hands the client the service instance itself, so the client calls its methods directly.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * True from openSuccess until the next reset in openVideo or release; most controls and
     * getters check it before touching mPlayer.
     */
    private boolean mInitialized;
    /**
     * Set when initialize is called again with the URI that is already open, so the player is not
     * reset and the start seek is skipped.
     */
    private boolean mFromNotification;

    private int mCurrentBufferPercentage;

    private boolean mVideoSizeKnown = false;
    private boolean mPrepared = false;

    /**
     * initialize calls onOpenStart, followed later by onOpenSuccess or onOpenFailed; release calls
     * onCloseStart and onCloseComplete around the player reset.
     */
    public interface VPlayerListener {

        public void onOpenStart();

        public void onOpenSuccess();

        public void onOpenFailed();

        public void onCloseStart();

        public void onCloseComplete();

        public void onVideoSizeChanged(int width, int height);

        public void onDownloadRateChanged(int kbPerSec);

        public void onPlaybackComplete();

        public void onSeekComplete();

        public void onBufferStart();

        public void onBufferComplete();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInitialized = false;

        mTelephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        // The call-state listener stays registered until onDestroy removes it.
        mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Continue running until it's explicitly stopped, don't care Intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /* vplayerInit */
    private void vplayerInit(boolean isHWCodec) {
        // Every player callback is routed back to this service, which forwards events to
        // mListener.
        mPlayer = new MediaPlayer();
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
    }

    /**
     * Frees the native player; a later initialize sees null and builds a new one.
     */
    public void releaseContext() {
        if (null != mPlayer) {
            mPlayer.release();
        }
        mPlayer = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        // release(true) resets the player and drops the listener and URI; releaseContext then
        // frees the player.
        release(true);
        releaseContext();
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Returns mInitialized. On the normal path this is false at return, because preparation
     * finishes later in onPrepared. When reusing the same URI, openSuccess has already set it to
     * true.
     */
    public boolean initialize(Uri filePath, String displayName, boolean dtsExist, float startFrom,
            VPlayerListener listener, int defaultSubTrackId, boolean isHWCodec) {
        if (mPlayer == null) {
            vplayerInit(isHWCodec);
        }
        mTitle = displayName;
        mListener = listener;
        // Keeps the previous URI so the check below can detect a repeat open.
        mOldUri = mUri;
        mUri = filePath;
        mSeekTo = startFrom;
        mMediaId = -1;
        mLastAudioTrack = -1;
        mLastSubTrackId = -1;
        mLastSubTrack = "";

        setMediaTrack();

        Log.i("%s ==> %s, %s, %s, %s", mOldUri, mUri, mInitialized, mPrepared, mVideoSizeKnown);

        // For example, if URI A is initialized and initialize is called with A again, this is true
        // and the open succeeds at once; with URI B, openVideo reloads.
        mFromNotification = mInitialized && mUri != null && mUri.equals(mOldUri);

        // listener is called here without a null check, so initialize needs a non-null listener.
        mListener.onOpenStart();
        if (!mFromNotification) {
            openVideo();
        } else {
            openSuccess();
        }
        return mInitialized;
    }

    private void setMediaTrack() {
    }
    
    private void openVideo() {
        if (mUri == null || mPlayer == null) {
            return;
        }
        // reset returns the player to idle so that setDataSource is allowed again, and the cleared
        // flags make the getters return 0 until preparation ends.
        mPlayer.reset();
        mInitialized = false;
        mPrepared = false;
        mVideoSizeKnown = false;
        try {
            mCurrentBufferPercentage = 0;
            mPlayer.setScreenOnWhilePlaying(true);
            mPlayer.setDataSource(PlayerService.this, mUri);
            // The surface is attached only when it is valid; otherwise a later setDisplay call
            // attaches it.
            if (mSurfaceHolder != null && mSurfaceHolder.getSurface() != null
                    && mSurfaceHolder.getSurface().isValid()) {
                mPlayer.setDisplay(mSurfaceHolder);
            }
            // Returns at once; onPrepared or onError arrives later on the player's callback
            // thread.
            mPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            // Setup failures leave mInitialized false and are reported through onOpenFailed.
            Logger.e("openVideo", e);
            // Routes setup exceptions into the same onOpenFailed path used for playback errors.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalStateException e) {
            Logger.e("openVideo", e);
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IOException e) {
            Logger.e("openVideo", e);
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public Uri getUri() {
        return mUri;
    }

    public long getMediaId() {
        return mMediaId;
    }

    public int getLastAudioTrack() {
        return mLastAudioTrack;
    }

    public String getLastSubTrack() {
        return mLastSubTrack;
    }

    public int getLastSubTrackId() {
        return mLastSubTrackId;
    }

    public void setVPlayerListener(VPlayerListener mListener) {
        this.mListener = mListener;
    }

    public void setState(int state) {
        mCurrentState = state;
    }

    /**
     * True only for an opened player whose state was set to NEED_RESUME or PREPARED.
     */
    public boolean needResume() {
        return mInitialized && (mCurrentState == STATE_NEED_RESUME || mCurrentState == STATE_PREPARED);
    }

    public boolean ringingState() {
        return mInitialized && (mCurrentState == STATE_RINGING);
    }

    public void release() {
        release(true);
    }

    /**
     * Resets the player but keeps the object for reuse. With all set, the listener and URI are
     * dropped, so a later initialize cannot take the same-URI path.
     */
    private void release(boolean all) {
        if (null != mPlayer) {

            if (mListener != null) {
                mListener.onCloseStart();
            }

            mPlayer.reset();
            mInitialized = false;
            mPrepared = false;
            mVideoSizeKnown = false;

            if (mListener != null) {
                mListener.onCloseComplete();
            }
        }
        if (all) {
            mListener = null;
            mUri = null;
        }
    }

    /**
     * Pauses rather than stops, so start can resume without preparing again.
     */
    public void stop() {
        if (mInitialized) {
            mPlayer.pause();
        }
    }

    public void start() {
        Logger.e("[PlayerServie]start...");
        if (mInitialized) {
            mPlayer.start();
            setState(STATE_PLAYING);
        }
    }

    /**
     * Keeps the holder so openVideo can attach it to the next source, and applies it at once to
     * any existing player.
     */
    public void setDisplay(SurfaceHolder container) {
        mSurfaceHolder = container;
        if (mPlayer != null) {
            mPlayer.setDisplay(container);
        }
    }

    public void releaseSurface() {
    }

    public boolean isPlaying() {
        return mInitialized && mPlayer.isPlaying();
    }

    public int getVideoWidth() {
        return mInitialized ? mPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return mInitialized ? mPlayer.getVideoHeight() : 0;
    }

    /**
     * For example, 1920 by 1080 gives about 1.78.
     */
    public float getVideoAspectRatio() {
        return mInitialized ? 1.0f * getVideoWidth() / getVideoHeight() : 0.0f;
    }

    public int getDuration() {
        return mInitialized ? mPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mInitialized ? mPlayer.getCurrentPosition() : 0;
    }

    public int getBufferProgress() {
        return mCurrentBufferPercentage;
    }

    /**
     * pos is a fraction of the duration; for example 0.5 of a 120,000 ms stream seeks to 60,000
     * ms.
     */
    public void seekTo(float pos) {
        if (mInitialized) {
            mPlayer.seekTo((int)(getDuration() * pos));
        }
    }

    /**
     * Clamps each channel to the range 0 to 1; for example 1.5 becomes 1 and -0.2 becomes 0.
     */
    protected void setVolume(float vl, float vr) {
        if (mInitialized) {
            if (vl <= 0) {
                vl = 0;
            } else if (vl >= 1) {
                vl = 1;
            }

            if (vr <= 0) {
                vr = 0;
            } else if (vr >= 1) {
                vr = 1;
            }

            mPlayer.setVolume(vl, vr);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        mVideoSizeKnown = true;
        if (mListener != null) {
            mListener.onVideoSizeChanged(width, height);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        mPrepared = true;
        openSuccess();
    }

    /* onPrepared */
    private void openSuccess() {
        mInitialized = true;

        // seek to the playing point.
        if (!mFromNotification && mSeekTo > 0 && mSeekTo < 1) {
            seekTo(mSeekTo);
        }
        // Cleared so that a later openSuccess on the same URI does not seek again.
        mSeekTo = -1.0f;
        mListener.onOpenSuccess();     
    }

    /* onCompletionListener */
    @Override
    public void onCompletion(MediaPlayer player) {

        // If no listener is attached, completion tears the session down, including the URI.
        if (mListener != null) {
            mListener.onPlaybackComplete();
        } else {
            release(true);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int bufprogress) {
        // Stored for getBufferProgress; openVideo resets it to 0 for each new source.
        mCurrentBufferPercentage = bufprogress;
        Logger.e("[PlayerServie]onBufferingUpdate..." + bufprogress);
    }

    /* onSeekListener */
    @Override
    public void onSeekComplete(MediaPlayer player) {
        if (mListener != null) {
            mListener.onSeekComplete();
        }
    }

    protected boolean isBuffering() {
        return mInitialized && mIsBuffering;
    }

    private boolean mIsBuffering;

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        switch (what) {
            // With no listener, the service pauses itself during buffering and resumes when
            // buffering ends.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                mIsBuffering = true;
                if (mListener != null) {
                    mListener.onBufferStart();
                }
                else {
                    mPlayer.pause();
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                mIsBuffering = false;
                if (mListener != null)
                    mListener.onBufferComplete();
                else {
                    mPlayer.start();
                }
                break;
            // download rate changed
            case 703:
                if (mListener != null) {
                    mListener.onDownloadRateChanged(extra);
                }
                break;
        }
        Logger.e("[PlayerServie]onInfo..." + what + ":" + extra);
        return false;
    }

    @Override
    public boolean onError(MediaPlayer player, int arg1, int arg2) {

        if (mListener != null)
            mListener.onOpenFailed();
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }
}
