/*
 * Hosts one Fragment, supplied by the subclass through onCreatePane, in R.id.root_container under
 * the tag "single_pane". The Intent extras become its arguments, an Intent title extra overrides
 * the Activity title, and back presses are offered to the fragment first.
 */
package com.tordevia.core.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tordevia.core.R;
import com.tordevia.core.ui.base.fragment.FragmentBase;
import com.tordevia.core.ui.base.volley.FragmentVolley;

/**
 * 切换到某个Fragment的Activity
 * 
 */
public abstract class SingleFragmentActivity extends BaseActivity {

	private Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_fragment);

		final CharSequence title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		setTitle(title == null ? getTitle() : title);

		// On a fresh start the pane is created and added; after recreation the fragment manager
		// has already restored it, so it is found by tag rather than added a second time.
		if (savedInstanceState == null) {
			mFragment = onCreatePane();
			if (getIntent() != null) {
				mFragment.setArguments(getIntent().getExtras());
			}
			getSupportFragmentManager().beginTransaction().add(R.id.root_container, mFragment, "single_pane").commit();
		} else {
			mFragment = getSupportFragmentManager().findFragmentByTag("single_pane");
		}
	}

	/**
	 * 返回创建的Fragment
	 */
	protected abstract Fragment onCreatePane();

	public Fragment getFragment() {
		return mFragment;
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
		if (fragment != null) {
			if (fragment instanceof FragmentBase) {
				// 按返回键是否拦截事件
				if (((FragmentBase) fragment).onBackPressed()) {
					return;
				}
			}
			// A fragment of both types is asked twice; a true from either consumes the back press.
			if (fragment instanceof FragmentVolley) {
				if (((FragmentVolley) fragment).onBackPressed()) {
					return;
				}
			}
		}
		super.onBackPressed();
	}

}
