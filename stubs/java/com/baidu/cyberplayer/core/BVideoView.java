// Stand-in for the Baidu CyberPlayer SDK's video view (com.baidu.cyberplayer.core): it holds an empty
// SurfaceView and plays "by the clock", in seconds. start() opens the path over HTTP on a worker
// thread (HttpURLConnection, so the JVM proxy settings apply); a 2xx answer prepares and starts the
// clock, anything else or an error reports onError(1, 0). An m3u8 playlist with #EXT-X-ENDLIST lasts
// the sum of its #EXTINF values; a live playlist or any other body has duration 0 (no end). The
// position is the clock time since start plus the seek base, held at the duration when it is known;
// reaching it reports onCompletion, and so does stopPlayback(). setVideoPath() drops what was
// playing, without a callback, so the next start() opens the path. Callbacks come on the main thread.
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class BVideoView extends FrameLayout {

	public interface OnPreparedListener {
		void onPrepared();
	}

	public interface OnCompletionListener {
		void onCompletion();
	}

	public interface OnErrorListener {
		boolean onError(int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(int what, int extra);
	}

	public interface OnPlayingBufferCacheListener {
		void onPlayingBufferCache(int percent);
	}

	private static final int STATE_IDLE = 0, STATE_OPENING = 1, STATE_PREPARED = 2;

	private static String sAK, sSK;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	private OnPlayingBufferCacheListener mOnPlayingBufferCacheListener;
	// The clock never buffers and draws no picture: the info and buffer-cache listeners, the scaling
	// mode and the cache overlay switch are only kept.
	private int mScalingMode;
	private boolean mShowCacheInfo;

	private String mPath;
	private int mState = STATE_IDLE;
	// Bumped by every open and stop, so the answer of an abandoned open is dropped.
	private int mOpenId;
	private boolean mPlaying;
	private long mBaseMs, mClockStart, mDurationMs;

	private final Runnable mCompletion = new Runnable() {
		@Override
		public void run() {
			mBaseMs = mDurationMs;
			mPlaying = false;
			if (mOnCompletionListener != null)
				mOnCompletionListener.onCompletion();
		}
	};

	public BVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addView(new SurfaceView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Access key and secret key of the developer account. */
	public static void setAKSK(String ak, String sk) {
		sAK = ak;
		sSK = sk;
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnPlayingBufferCacheListener(OnPlayingBufferCacheListener l) {
		mOnPlayingBufferCacheListener = l;
	}

	public void showCacheInfo(boolean show) {
		mShowCacheInfo = show;
	}

	public void setVideoScalingMode(int mode) {
		mScalingMode = mode;
	}

	public void setVideoPath(String path) {
		reset();
		mPath = path;
	}

	/** Opens the path when idle; otherwise plays on, from the beginning after a finished play. */
	public void start() {
		if (mState == STATE_IDLE) {
			if (mPath != null)
				open();
		} else {
			if (mDurationMs > 0 && mBaseMs >= mDurationMs)
				mBaseMs = 0;
			resume();
		}
	}

	public void resume() {
		if (mState == STATE_PREPARED && !mPlaying) {
			mPlaying = true;
			mClockStart = SystemClock.uptimeMillis();
			if (mDurationMs > 0)
				mHandler.postDelayed(mCompletion, mDurationMs - mBaseMs);
		}
	}

	public void pause() {
		if (mPlaying) {
			mBaseMs = positionMs();
			mPlaying = false;
			mHandler.removeCallbacks(mCompletion);
		}
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public void seekTo(int second) {
		boolean playing = mPlaying;
		pause();
		mBaseMs = second * 1000L;
		if (playing)
			resume();
	}

	public int getDuration() {
		return (int) (mDurationMs / 1000);
	}

	public int getCurrentPosition() {
		return (int) (positionMs() / 1000);
	}

	public void stopPlayback() {
		reset();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCompletionListener != null)
					mOnCompletionListener.onCompletion();
			}
		});
	}

	private void reset() {
		mOpenId++;
		mHandler.removeCallbacks(mCompletion);
		mState = STATE_IDLE;
		mPlaying = false;
		mBaseMs = 0;
		mDurationMs = 0;
	}

	private long positionMs() {
		long ms = mBaseMs + (mPlaying ? SystemClock.uptimeMillis() - mClockStart : 0);
		return mDurationMs > 0 ? Math.min(ms, mDurationMs) : ms;
	}

	private void open() {
		mState = STATE_OPENING;
		final int id = ++mOpenId;
		final String path = mPath;
		new Thread() {
			@Override
			public void run() {
				long duration;
				try {
					duration = readDuration(path);
				} catch (Exception e) {
					duration = -1;
				}
				final long result = duration;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (id != mOpenId)
							return;
						if (result < 0) {
							mState = STATE_IDLE;
							if (mOnErrorListener != null)
								mOnErrorListener.onError(1, 0);
						} else {
							mState = STATE_PREPARED;
							mDurationMs = result;
							BVideoView.this.resume();
							if (mOnPreparedListener != null)
								mOnPreparedListener.onPrepared();
						}
					}
				});
			}
		}.start();
	}

	/** Milliseconds of a finished m3u8 playlist, 0 for anything else, -1 for a non-2xx answer. */
	private static long readDuration(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		try {
			if (conn.getResponseCode() / 100 != 2)
				return -1;
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line = in.readLine();
			if (line == null || !line.startsWith("#EXTM3U"))
				return 0;
			double seconds = 0;
			boolean end = false;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#EXTINF:"))
					seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
				else if (line.startsWith("#EXT-X-ENDLIST"))
					end = true;
			}
			return end ? Math.round(seconds * 1000) : 0;
		} finally {
			conn.disconnect();
		}
	}
}
