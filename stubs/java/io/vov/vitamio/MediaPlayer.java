// Stand-in for Vitamio's MediaPlayer (io.vov.vitamio): it decodes nothing and plays "by the clock",
// in milliseconds. prepareAsync() fills the buffer (the first setBufferSize bytes of the body) over
// HTTP on a worker thread (HttpURLConnection, so the JVM proxy settings apply). On a 2xx answer it
// reports the filling as a network player does: MEDIA_INFO_BUFFERING_START when it starts reading,
// then every BUFFERING_REPORT_MS the measured rate (MEDIA_INFO_DOWNLOAD_RATE_CHANGED, Kb/s in extra)
// and onBufferingUpdate with the percent filled (of the body, when that is shorter), and once the
// buffer is full or the body has ended a last such report, MEDIA_INFO_BUFFERING_END and onPrepared.
// Anything else, or an error, reports onError(MEDIA_ERROR_UNKNOWN, 0). An m3u8 playlist with
// #EXT-X-ENDLIST lasts the sum of its #EXTINF values; a live playlist or any other body has duration
// 0 (no end). The position is the clock time since start plus the seek base, held at the duration
// when it is known; reaching it reports onCompletion. Callbacks come on the main thread, none after
// release().
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {

	public static final int MEDIA_ERROR_UNKNOWN = 1;
	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;
	private static final long BUFFERING_REPORT_MS = 200;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	private final Handler mHandler;
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;

	private String mPath;
	private long mBufferSize = 1024 * 1024;
	private boolean mPrepared, mPlaying, mReleased;
	private long mBaseMs, mClockStart, mDurationMs;
	// while the buffer fills: the bytes to fill, the bytes read, when reading began and when the last bytes came
	private volatile long mFill, mBuffered, mReadStart, mReadLast;

	private final Runnable mBufferingReport = new Runnable() {
		@Override
		public void run() {
			reportBuffering();
			mHandler.postDelayed(this, BUFFERING_REPORT_MS);
		}
	};

	private final Runnable mCompletion = new Runnable() {
		@Override
		public void run() {
			mBaseMs = mDurationMs;
			mPlaying = false;
			if (mOnCompletionListener != null)
				mOnCompletionListener.onCompletion(MediaPlayer.this);
		}
	};

	public MediaPlayer(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public void setDataSource(String path) {
		mPath = path;
	}

	/** Bytes to fill before playback. */
	public void setBufferSize(long bufferSize) {
		mBufferSize = bufferSize;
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

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void prepareAsync() {
		final String path = mPath;
		final int size = (int) mBufferSize;
		new Thread() {
			@Override
			public void run() {
				long duration;
				try {
					duration = readDuration(path, size);
				} catch (Exception e) {
					duration = -1;
				}
				final long result = duration;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mHandler.removeCallbacks(mBufferingReport);
						if (mReleased)
							return;
						if (result < 0) {
							if (mOnErrorListener != null)
								mOnErrorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
						} else {
							reportBuffering();
							info(MEDIA_INFO_BUFFERING_END, 0);
							mPrepared = true;
							mDurationMs = result;
							if (mOnPreparedListener != null)
								mOnPreparedListener.onPrepared(MediaPlayer.this);
						}
					}
				});
			}
		}.start();
	}

	/** Plays on from the position, or from the beginning after a finished play. */
	public void start() {
		if (mPrepared && !mPlaying) {
			if (mDurationMs > 0 && mBaseMs >= mDurationMs)
				mBaseMs = 0;
			mPlaying = true;
			mClockStart = SystemClock.uptimeMillis();
			if (mDurationMs > 0)
				mHandler.postDelayed(mCompletion, mDurationMs - mBaseMs);
		}
	}

	public void pause() {
		if (mPlaying) {
			mBaseMs = getCurrentPosition();
			mPlaying = false;
			mHandler.removeCallbacks(mCompletion);
		}
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	/**
	 * Moves the clock at once and reports nothing, where Vitamio's player seeks asynchronously and
	 * calls its OnSeekCompleteListener, which this stub does not offer.
	 */
	public void seekTo(long msec) {
		boolean playing = mPlaying;
		pause();
		mBaseMs = msec;
		if (playing)
			start();
	}

	public long getDuration() {
		return mDurationMs;
	}

	public long getCurrentPosition() {
		long ms = mBaseMs + (mPlaying ? SystemClock.uptimeMillis() - mClockStart : 0);
		return mDurationMs > 0 ? Math.min(ms, mDurationMs) : ms;
	}

	public void release() {
		mReleased = true;
		mPrepared = false;
		mPlaying = false;
		mHandler.removeCallbacks(mCompletion);
		mHandler.removeCallbacks(mBufferingReport);
	}

	private void info(int what, int extra) {
		if (!mReleased && mOnInfoListener != null)
			mOnInfoListener.onInfo(this, what, extra);
	}

	/** The rate so far in Kb/s (bits per millisecond) and the percent of the buffer filled. */
	private void reportBuffering() {
		long n = mBuffered;
		info(MEDIA_INFO_DOWNLOAD_RATE_CHANGED, (int) (n * 8 / Math.max(1, mReadLast - mReadStart)));
		if (!mReleased && mOnBufferingUpdateListener != null)
			mOnBufferingUpdateListener.onBufferingUpdate(this, mFill > 0 ? (int) Math.min(100, n * 100 / mFill) : 100);
	}

	/** Milliseconds of a finished m3u8 playlist, 0 for anything else, -1 for a non-2xx answer. */
	private long readDuration(String path, int bufferSize) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		try {
			if (conn.getResponseCode() / 100 != 2)
				return -1;
			byte[] buffer = new byte[bufferSize];
			long length = conn.getContentLengthLong();
			mFill = length >= 0 && length < bufferSize ? length : bufferSize;
			InputStream in = conn.getInputStream();
			mReadStart = mReadLast = SystemClock.uptimeMillis();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					info(MEDIA_INFO_BUFFERING_START, 0);
					if (!mReleased)
						mHandler.postDelayed(mBufferingReport, BUFFERING_REPORT_MS);
				}
			});
			int n = 0, read;
			while (n < buffer.length && (read = in.read(buffer, n, buffer.length - n)) > 0) {
				n += read;
				mReadLast = SystemClock.uptimeMillis();
				mBuffered = n;
			}
			String body = new String(buffer, 0, n, "UTF-8");
			if (!body.startsWith("#EXTM3U"))
				return 0;
			double seconds = 0;
			for (String line : body.split("\r?\n")) {
				if (line.startsWith("#EXTINF:"))
					seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
			}
			return body.contains("#EXT-X-ENDLIST") ? Math.round(seconds * 1000) : 0;
		} finally {
			conn.disconnect();
		}
	}
}
