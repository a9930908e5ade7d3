/*
 * Main tabbed screen: getFragment maps tab positions to fragments, and onCreate starts three
 * independent jobs. One downloads a newer splash image for SplashActivity to show on the next
 * launch. One checks for an app update, downloads the APK and verifies its MD5 before offering to
 * install it. One fetches a notice for the marquee. Pressing back asks for confirmation before
 * finishing.
 */
package com.tordevia.iptv.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import com.callador.tv.R;
import com.tordevia.core.log.Logger;
import com.tordevia.core.os.ThreadTask;
import com.tordevia.core.preference.PreferenceUtils;
import com.tordevia.core.ui.base.fragment.FragmentBase;
import com.tordevia.core.utils.FileUtils;
import com.github.kevinsawicki.http.HttpRequest;
import com.tordevia.core.utils.IntentActionUtils;
import com.tordevia.core.utils.IsUtils;
import com.tordevia.core.utils.NetworkUtils;
import com.tordevia.core.utils.StringUtils;
import com.tordevia.iptv.api.BaseAPI;
import com.tordevia.iptv.preference.PreferenceKeys;
import com.tordevia.iptv.ui.app.FragmentApp;
import com.tordevia.iptv.ui.base.TabsActivity;
import com.tordevia.iptv.ui.demand.FragmentDemand;
import com.tordevia.iptv.ui.live.FragmentLive;
import com.tordevia.iptv.ui.setting.FragmentSetting;
import com.tordevia.iptv.ui.view.MarqueeTextView2;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends TabsActivity {

	private static final String SPLASH_IMAGE = "splash_image";
	
	public LinearLayout mViewRoot;
	private MarqueeTextView2 mNoticeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		mViewRoot = (LinearLayout) findViewById(R.id.activity_root);
		
		mNoticeView = (MarqueeTextView2) findViewById(R.id.notice);

		loadBootscreen();
		checkVersion();
		loadNotice();
	}

	private void checkVersion() {
		// Checks on any network, and turns off the agent's own popup so the listener below
		// controls what the user sees.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					final UpdateResponse updateInfo) {
				// 0: an update is available
				if (updateStatus == 0 && updateInfo != null) {
					new AsyncTask<Void, Void, File>() {
						@Override
						protected File doInBackground(Void... params) {
							// Runs on a background thread. The APK is named after its expected MD5
							// in the public Downloads folder, so each version gets its own file.
							HttpRequest request = HttpRequest.get(updateInfo.path);
							Logger.e("[HomeActivity]begin download new version !");
							File apkFile = new File(
									Environment
											.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
									updateInfo.new_md5 + ".apk");
							try {
								request.receive(apkFile);
								// The file is kept only when the HTTP status is OK and its digest
								// equals new_md5. Any other outcome, including an exception, falls
								// through to delete the file and return null.
								if (request.ok() && md5Matches(apkFile, updateInfo.new_md5)) 
									return apkFile;
							} catch (Exception e) {
								Logger.e(e);
							}
							FileUtils.deleteFile(apkFile);
							return null;
						}

						@Override
						protected void onPostExecute(File result) {
							super.onPostExecute(result);

							if (result == null || !result.exists())
								return;
							showUpdateDialog(result.toString(),
									updateInfo.updateLog, updateInfo);
						}
					}.execute();
				}
			}
		});
		UmengUpdateAgent.update(this);
	}

	/**
	 * Offers the verified APK for install. The update_ok button is wired as the negative button,
	 * and the dialog_no button has no listener, so it only closes the dialog.
	 */
	private void showUpdateDialog(final String apkPath,
			String message, final UpdateResponse updateInfo) {
		AlertDialog.Builder updateAlertDialog = new AlertDialog.Builder(this);
		updateAlertDialog.setIcon(R.drawable.app_icon)
				.setTitle(R.string.app_name)
				.setMessage(getString(com.tordevia.core.R.string.update_hint, message))
				.setNegativeButton(com.tordevia.core.R.string.update_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Rechecks the digest at tap time, because the file in shared
								// storage may have changed or been removed since the download. On
								// a mismatch nothing happens.
								if (md5Matches(new File(apkPath), updateInfo.new_md5))
									startActivity(IntentActionUtils
											.getInstallApk(apkPath));
							}
						}).setPositiveButton(com.tordevia.core.R.string.dialog_no, null);
		// The download can finish while the activity is closing, and showing a dialog then would
		// fail against a dead window.
		if (!isFinishing())
			updateAlertDialog.show();
	}

	/**
	 * Streams the file through MD5 in 8 KB chunks and compares the lowercase hex digest with
	 * expected, ignoring case and surrounding spaces. A null file, a null or blank expected value,
	 * or any read error returns false.
	 */
	private static boolean md5Matches(File file, String expected) {
		if (file == null || expected == null || expected.trim().length() == 0)
			return false;
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				digest.update(buffer, 0, n);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString().equalsIgnoreCase(expected.trim());
		} catch (Exception e) {
			Logger.e(e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void loadBootscreen() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					String json = BaseAPI.getRequestString(
							"http://api.example/interface.php?catalog=bootscreen", null);
					try {
						// An empty string from a failed request makes the JSONObject constructor
						// throw, which ends the job through the catch below.
						JSONObject jo = new JSONObject(json);
						if (jo != null) {
							JSONArray list = jo.optJSONArray("list");
							if (list != null && list.length() > 0) {
								JSONObject item = list.optJSONObject(0);
								if (item != null) {
									String updatetime = item.optString("updatetime");
									String old = PreferenceUtils.getString(HomeActivity.SPLASH_IMAGE, "");
									// Downloads only when the server's updatetime differs from the
									// one stored after the last successful download.
									if (!IsUtils.equals(updatetime, old)) {
										String jpgurl = item.optString("jpgurl");
										HttpRequest request = HttpRequest.get(jpgurl);
										Logger.e("[SplashActivity]begin download new splash !");
										// The image is received into splash1.jpg first, so the
										// current splash.jpg stays intact if the transfer fails.
										File downloadFile = new File(SplashActivity.SPLASH_IMAGE_DIR, "splash1.jpg");
										try {
											request.receive(downloadFile);
											if (request.ok()) {
												FileUtils.deleteFile(SplashActivity.SPLASH_IMAGE_FILE);
												downloadFile.renameTo(SplashActivity.SPLASH_IMAGE_FILE);
												Logger.e("[SplashActivity]download new splash finish!");
												// Recorded only after the swap, so a failed download
												// is retried on the next launch.
												PreferenceUtils.put(HomeActivity.SPLASH_IMAGE, updatetime);
											}
										} catch (Exception e) {
											Logger.e(e);
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						Logger.e("");
					}
				}
			}
		}).start();
	}

	private void loadNotice() {
		// Skips the request entirely when offline and leaves the marquee as it was.
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			new ThreadTask<Void, Void, String>() {
				protected String doInBackground(Void... params) {
					String s = null;
					String json = BaseAPI.getRequestString("http://api.example/interface.php?catalog=notice_bottom", null);
					try {
						JSONObject jo = new JSONObject(json);
						if (jo != null) {
							JSONArray list = jo.optJSONArray("list");
							if (list != null && list.length() > 0) {
								JSONObject item = list.optJSONObject(0);
								if (item != null) {
									s = item.optString("notice");
								}
							}
						}
					} catch (JSONException e) {
						Logger.e(e);
					}
					return s;
				}

				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// Only a non-empty notice replaces the marquee text and is saved under
					// NOTICE_KEY. A null result from a failed parse or an empty list changes
					// nothing.
					if (!StringUtils.isEmpty(result)) {
						mNoticeView.setText(result);
						PreferenceUtils.put(PreferenceKeys.NOTICE_KEY, result);
					}
				}
			}.execute();
		}
	}
	
	@Override
	protected void init() {
		super.init();
	}
	
	@Override
	public void onBackPressed() {
    	exitDialog(this);	
	}
	
	/**
	 * 退出对话框
	 * 
	 * @param context
	 */
	protected void exitDialog(Context context) {
		// Not cancelable, so back presses and outside taps cannot close it. Yes finishes the
		// activity and No only dismisses the dialog.
		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setIcon(R.drawable.app_icon)
				.setMessage(com.tordevia.core.R.string.dialog_exit)
				.setPositiveButton(com.tordevia.core.R.string.dialog_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						})
				.setNegativeButton(com.tordevia.core.R.string.dialog_no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setCancelable(false).show();
	}

	@Override
	protected Fragment getFragment(int position) {
		// Position 1 gives FragmentDemand, 2 gives FragmentApp and 3 gives FragmentSetting; 0 or
		// any other value gives FragmentLive. A new instance is made on every call.
		FragmentBase fragmentBase;
		switch (position) {
		case 1:
			fragmentBase = new FragmentDemand();
			break;
		case 2:
			fragmentBase = new FragmentApp();
			break;
		case 3:
			fragmentBase = new FragmentSetting();
			break;
		default:
			fragmentBase = new FragmentLive();
			break;
		}
		return fragmentBase;
	}
	
}
