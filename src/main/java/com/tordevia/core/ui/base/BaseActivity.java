/*
 * Base activity that gives every screen its own ImageFetcher and an Observable that hosted
 * fragments can subscribe to.
 */
package com.tordevia.core.ui.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tordevia.core.utils.image.ImageFetcher;

import java.util.Observable;

/**
 * Activity基类,持有图片加载器和供Fragment注册的观察对象
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * 图片加载器,Fragment从宿主取用
	 */
	public ImageFetcher mImageFetcher;

	/**
	 * Fragment在onAttach时注册,onDetach时注销
	 */
	public Observable mObservable = new Observable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, so mImageFetcher is null before onCreate and each activity instance has
		// its own memory cache.
		mImageFetcher = new ImageFetcher(this);
	}

}
