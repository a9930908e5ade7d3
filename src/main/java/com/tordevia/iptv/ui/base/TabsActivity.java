/*
 * Base activity that keeps a ViewPager and up to five radio-button tabs in step. setContentView
 * finds the views, wires the listeners and calls init, which installs the pager adapter and checks
 * the first tab. A subclass's layout must therefore hold pager, main_radio, tab1 and tab2.
 * Checking a tab moves the pager, and swiping to a page checks its tab through onTabSelected.
 * Subclasses supply the pages through getFragment and their number through getTabCount.
 */
package com.tordevia.iptv.ui.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.callador.tv.R;

public abstract class TabsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	protected ViewPager mViewPager;
	protected RadioGroup mRadioGroup;
	protected RadioButton mTab1;
	protected RadioButton mTab2;
	protected RadioButton mTab3;
	protected RadioButton mTab4;
	protected RadioButton mTab5;
	// 是否需要销毁
	private volatile boolean mDestroy;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// tab按钮
		mTab1 = (RadioButton) findViewById(R.id.tab1);
		mTab2 = (RadioButton) findViewById(R.id.tab2);
		mTab3 = (RadioButton) findViewById(R.id.tab3);
		mTab4 = (RadioButton) findViewById(R.id.tab4);
		mTab5 = (RadioButton) findViewById(R.id.tab5);
		mRadioGroup = (RadioGroup) findViewById(R.id.main_radio);
		// 注册事件监听
		mTab1.setOnCheckedChangeListener(this);
		mTab2.setOnCheckedChangeListener(this);
		// tab3 to tab5 may be absent from the layout; tab1 and tab2 are used without a null check.
		if (mTab3 != null) {
			mTab3.setOnCheckedChangeListener(this);
		}
		if (mTab4 != null) {
			mTab4.setOnCheckedChangeListener(this);
		}
		if (mTab5 != null) {
			mTab5.setOnCheckedChangeListener(this);
		}
		// tab页改变事件
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		// 执行初始化操作
		init();
	}

	/**
	 * 执行初始化操作
	 */
	protected void init() {
		// 初始化Page
		initPageAdapter();
		// performClick checks the first tab, and its onCheckedChanged moves the pager to page 0.
		mTab1.performClick();
	}

	/**
	 * 初始化Page
	 */
	private void initPageAdapter() {
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return TabsActivity.this.getFragment(position);
			}

			@Override
			public int getCount() {
				return getTabCount();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The base destroyItem is not called, so pages scrolled out of range keep their
				// fragments. Fragments are removed only after onDestroy has set mDestroy.
				if (mDestroy) {
					FragmentManager manager = ((Fragment) object).getFragmentManager();
					FragmentTransaction trans = manager.beginTransaction();
					trans.remove((Fragment) object);
					trans.commit();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy, so destroyItem calls made during teardown remove the
		// fragments.
		mDestroy = true;
		super.onDestroy();
	}

	/**
	 * Default page count for the adapter; subclasses with three or five tabs override it.
	 */
	protected int getTabCount() {
		return 4;
	}

	protected abstract Fragment getFragment(int position);

	/**
	 * 页面选中时,选中对应的RadioButton
	 * 
	 * @param position
	 */
	protected void onTabSelected(int position) {
		switch (position) {
		case 0:
			mTab1.setChecked(true);
			break;
		case 1:
			mTab2.setChecked(true);
			break;
		case 2:
			mTab3.setChecked(true);
			break;
		case 3:
			mTab4.setChecked(true);
			break;
		case 4:
			mTab5.setChecked(true);
			break;
		}
	}

	/**
	 * 页面切换的回调事件
	 */
	private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			onTabSelected(position);
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Skips the unchecked callback from the previously checked button, and skips page changes
		// while the activity is finishing.
		if (isChecked && !isFinishing()) {
			switch (buttonView.getId()) {
			case R.id.tab1:
				mViewPager.setCurrentItem(0);
				break;
			case R.id.tab2:
				mViewPager.setCurrentItem(1);
				break;
			case R.id.tab3:
				mViewPager.setCurrentItem(2);
				break;
			case R.id.tab4:
				mViewPager.setCurrentItem(3);
				break;
			case R.id.tab5:
				mViewPager.setCurrentItem(4);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

}
