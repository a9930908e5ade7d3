/*
 * SurfaceView that owns one Vitamio MediaPlayer at a time. setVideoPath releases any previous
 * player, builds a new one with the listeners stored so far and prepares it asynchronously;
 * mPreparedListener then marks it ready and starts it if mTargetPlaying is still set. start, pause
 * and seekTo only reach the player once it is prepared; before that, start and pause just record
 * whether to play, and seeks are dropped.
 */
package com.tordevia.iptv.ui.player.vitamio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

/**
 * 基于Vitamio MediaPlayer的视频视图。setVideoPath打开新的播放器，准备好后即开始播放(除非已暂停)；
 * 时间单位为秒，与VitamioVideoActivity一致(MediaPlayer为毫秒)。
 */
public class VitamioVideoView extends SurfaceView {

	private MediaPlayer mMediaPlayer;
	/**
	 * False until onPrepared and reset by release; it gates every call that needs a prepared
	 * player.
	 */
	private boolean mPrepared;
	// 准备好后是否播放：setVideoPath和start置位，pause和release(true)清除
	private boolean mTargetPlaying;
	/**
	 * 0 leaves the player's default; any other value is applied to each new player in
	 * setVideoPath.
	 */
	private long mBufferSize;
	// VitamioVideoActivity.VIDEO_LAYOUT_*. No picture size is fitted, so the surface keeps filling
	// the view and the mode is only kept.
	private int mVideoLayout = VitamioVideoActivity.VIDEO_LAYOUT_SCALE;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

	/**
	 * The outer prepared listener runs after playback may already have started.
	 */
	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mPrepared = true;
			if (mTargetPlaying)
				mp.start();
			if (mOnPreparedListener != null)
				mOnPreparedListener.onPrepared(mp);
		}
	};

	public VitamioVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoPath(String path) {
		// The old player is released first, so only one is open at a time.
		release(false);
		mTargetPlaying = true;
		mMediaPlayer = new MediaPlayer(getContext());
		mMediaPlayer.setOnPreparedListener(mPreparedListener);
		mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
		mMediaPlayer.setOnErrorListener(mOnErrorListener);
		mMediaPlayer.setOnInfoListener(mOnInfoListener);
		mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
		if (mBufferSize > 0)
			mMediaPlayer.setBufferSize(mBufferSize);
		mMediaPlayer.setDataSource(path);
		mMediaPlayer.prepareAsync();
	}

	public boolean isInPlaybackState() {
		return mMediaPlayer != null && mPrepared;
	}

	public void start() {
		mTargetPlaying = true;
		if (isInPlaybackState())
			mMediaPlayer.start();
	}

	/**
	 * 暂停后继续播放
	 */
	public void resume() {
		start();
	}

	public void pause() {
		mTargetPlaying = false;
		if (isInPlaybackState())
			mMediaPlayer.pause();
	}

	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	public void seekTo(int second) {
		if (isInPlaybackState())
			mMediaPlayer.seekTo(second * 1000L);
	}

	public int getDuration() {
		// Integer division truncates, so 125,900 ms is reported as 125 seconds.
		return mMediaPlayer != null ? (int) (mMediaPlayer.getDuration() / 1000) : 0;
	}

	public int getCurrentPosition() {
		return mMediaPlayer != null ? (int) (mMediaPlayer.getCurrentPosition() / 1000) : 0;
	}

	/**
	 * The size also applies to every player opened later.
	 */
	public void setBufferSize(int bufferSize) {
		mBufferSize = bufferSize;
		if (mMediaPlayer != null)
			mMediaPlayer.setBufferSize(bufferSize);
	}

	public void setVideoLayout(int layout) {
		mVideoLayout = layout;
	}

	/**
	 * Pass true when stopping for good; setVideoPath passes false because it sets the play intent
	 * itself.
	 */
	public void release(boolean clearTargetState) {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			mPrepared = false;
		}
		if (clearTargetState)
			mTargetPlaying = false;
	}

	/**
	 * Takes effect at once, because mPreparedListener reads this field each time it runs.
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	/**
	 * Like the error, info and buffering setters, this only reaches players opened by later
	 * setVideoPath calls.
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}
}
