/*
 * Only compile-time constants, no logic: the test build fixes the provider and package identity
 * and what the download notification shows and opens.
 */
package com.yixia.vdownloader;

/** The embedding app's part: the downloader configuration that VDownloaderConfigHelper reads. */
public class VDownloaderConfig {
	public static final String AUTHORITY = "com.callador.tv.downloader";
	public static final String PACKAGE_NAME = "com.callador.tv";
	public static final String NOTIFICATION_CONTENT_TITLE = "下载";
	public static final String NOTIFICATION_CONTENT_TEXT = "正在下载";
	public static final int NOTIFICATION_ICON = android.R.drawable.stat_sys_download;
	public static final Class<?> NOTIFICATION_CLASS = android.app.Activity.class;
}
