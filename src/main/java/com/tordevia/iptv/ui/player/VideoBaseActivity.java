/*
 * Abstract player activity that holds the current video mode, cache size and hardware-codec flag,
 * and declares the cycle, name and switch operations a settings menu calls for each of those three
 * settings.
 */
package com.tordevia.iptv.ui.player;

import com.tordevia.iptv.ui.base.BaseActivity;

public abstract class VideoBaseActivity extends BaseActivity {

    public int mVideoMode;
    public int mVideoCacheSize;
    public boolean mIsHWCodec=false;
    public abstract void switchCodec(boolean isHWCodec);
    public abstract int getNextVideoMode(int videoMode);
    public abstract int getVideoModeName(int videoMode);
    public abstract void switchVideoMode(int videoMode);
    public abstract int getNextVideoCacheSize(int videoCacheSize);
    public abstract String getVideoCacheSizeName(int videoCacheSize);
    public abstract void switchCacheSize(int videoCacheSize);


}
