package com.tordevia.iptv.preference;

public class PreferenceKeys {
	
	public static final String VIDEO_BUFFER_SIZE = "notice_key";
	
	public static final String SETTING_DECODER = "setting_decoder";
	
	public static final String NOTICE_KEY = "notice_key";
	
}
