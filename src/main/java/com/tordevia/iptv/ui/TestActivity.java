/*
 * Screen that inflates activity_test and clicks the tab1 radio button in code, so the button
 * starts checked and its click listeners fire. Key events pass straight to the platform.
 */
package com.tordevia.iptv.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.callador.tv.R;

public class TestActivity extends Activity {
	protected RadioButton mTab1;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_test);
		
		mTab1 = (RadioButton) findViewById(R.id.tab1);
		mTab1.performClick();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
	
}
