/*
 * Maps both on-demand and live playback to VideoActivity, so callers get the player class from
 * here.
 */
package com.tordevia.iptv.ui.help;

import com.tordevia.iptv.ui.player.VideoActivity;

/**
 * 视频辅助类
 */
public class VideoHelper {
    
    public static Class<?> getVideoActivity(){
        return VideoActivity.class;
    }
    
    public static Class<?> getVideoLiveActivity() {
        return VideoActivity.class;
    }
    
}
