/*
 * Launch screen that shows the splash image HomeActivity downloaded on an earlier run, or the
 * bundled image if none exists. After 2.5 s it opens HomeActivity and closes itself, and back
 * presses are ignored in the meantime.
 */
package com.tordevia.iptv.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.callador.tv.R;
import com.tordevia.iptv.ui.base.BaseActivity;

import java.io.File;

public class SplashActivity extends BaseActivity {
	
	public static final File SPLASH_IMAGE_DIR = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
			+ "/Camera/mega/");
	public static final File SPLASH_IMAGE_FILE = new File(SPLASH_IMAGE_DIR, "splash.jpg");
	
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		setContentView(R.layout.activity_splash);
		ImageView image = (ImageView) findViewById(R.id.imageview);
		
		try {
			// Creating the folder here gives HomeActivity's later download a target directory.
			if (!SPLASH_IMAGE_DIR.exists()) SPLASH_IMAGE_DIR.mkdirs();
			if (SPLASH_IMAGE_FILE == null || !SPLASH_IMAGE_FILE.exists())
				image.setImageResource(R.drawable.splash);
			else {
				// A decode failure leaves mBitmap null and the view empty; an OutOfMemoryError is
				// swallowed with the same result.
				mBitmap = BitmapFactory.decodeFile(SPLASH_IMAGE_FILE.getPath());
				if (mBitmap != null && !mBitmap.isRecycled())
					image.setImageBitmap(mBitmap);
			}
		} catch (OutOfMemoryError e) {
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The bitmap is recycled before leaving, so its memory is not held until garbage
				// collection.
				if (mBitmap != null) {
					if (!mBitmap.isRecycled())
						mBitmap.recycle();
					mBitmap = null;
				}
				startActivity(new Intent(SplashActivity.this, HomeActivity.class));
				finish();
			}
		}, 2500);
	}

	@Override
	public void onBackPressed() {
	}

}
