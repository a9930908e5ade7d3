/*
 * Loads provider and download-notification settings into public static fields once, when the class
 * is first initialized. It does this by reading named fields from an instance of an external
 * config class. Fields are assigned in order, so if a caught reflective exception occurs, its
 * stack trace is printed, and later fields keep their defaults of null or 0.
 */
package com.tordevia.core.vdownloader;

import android.util.Log;

public final class VDownloaderConfigHelper {
	public static String AUTHORITY;
	public static String PACKAGE_NAME;
	public static String NOTIFICATION_CONTENT_TITLE;
	public static String NOTIFICATION_CONTENT_TEXT;
	public static int NOTIFICATION_ICON;
	public static Class<?> NOTIFICATION_CLASS;

	

	// Reads the host application's configuration class by reflection.
	static {
		try {
			Class<?> configClass = Class
					.forName("com.yixia.vdownloader.VDownloaderConfig");
			// An instance is needed so that get can read instance fields as well as static ones.
			// This requires an accessible no-argument constructor; otherwise
			// InstantiationException or IllegalAccessException is caught below.
			Object instance = configClass.newInstance();

			AUTHORITY = configClass.getDeclaredField("AUTHORITY")
					.get(instance).toString();
			PACKAGE_NAME = configClass.getDeclaredField("PACKAGE_NAME")
					.get(instance).toString();
			NOTIFICATION_CONTENT_TITLE = configClass.getDeclaredField(
					"NOTIFICATION_CONTENT_TITLE").get(instance).toString();
			NOTIFICATION_CONTENT_TEXT = configClass.getDeclaredField(
					"NOTIFICATION_CONTENT_TEXT").get(instance).toString();
			// getInt only accepts fields whose type widens to int; any other type throws
			// IllegalArgumentException, which is caught below.
			NOTIFICATION_ICON = configClass.getDeclaredField("NOTIFICATION_ICON")
					.getInt(instance);
			NOTIFICATION_CLASS = (Class<?>) configClass.getDeclaredField("NOTIFICATION_CLASS").get(instance);
			
			
			Log.i("VDownloaderConfigHelper", "AUTHORITY: " + AUTHORITY);
			Log.i("VDownloaderConfigHelper", "PACKAGE_NAME: " + PACKAGE_NAME);
			Log.i("VDownloaderConfigHelper", "NOTIFICATION_ICON: " + NOTIFICATION_ICON);
			Log.i("VDownloaderConfigHelper", "NOTIFICATION_CLASS: " + NOTIFICATION_CLASS);
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
}
