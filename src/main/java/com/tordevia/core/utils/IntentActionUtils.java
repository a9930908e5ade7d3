/*
 * Builds a view intent for a local apk file; the package-archive MIME type routes it to the system
 * installer.
 */
package com.tordevia.core.utils;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class IntentActionUtils {

	/** 安装本地apk文件的Intent */
	public static Intent getInstallApk(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		return intent;
	}
}
