/*
 * Preference key strings; HomeActivity stores the latest notice under NOTICE_KEY.
 */
package com.tordevia.iptv.preference;

public class PreferenceKeys {
	
	public static final String VIDEO_BUFFER_SIZE = "vplayer_sub_size";
	
	public static final String SETTING_DECODER = "setting_decoder";
	
	public static final String NOTICE_KEY = "notice_key";
	
}
