/*
 * Loads network images into ImageViews with a per-instance memory cache. loadImage answers from
 * the cache when it can; otherwise a worker downloads and decodes the image, caches it and posts
 * it back to the main thread. The view's tag is the guard that stops a recycled view from showing
 * an image it no longer wants.
 */
package com.tordevia.core.utils.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.tordevia.core.log.Logger;
import com.tordevia.core.utils.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载器：后台线程下载并解码，结果放入内存缓存，在主线程设置到ImageView。
 * ImageView的tag记录它最后要显示的URL，只有tag仍是该URL时才设置图片。
 */
public class ImageFetcher {

	/**
	 * Static, so all fetchers share at most three downloads at once; further requests wait in the
	 * queue.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> mMemoryCache;

	public ImageFetcher(Context context) {
		// 内存缓存占应用可用内存的1/8
		int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// getMemoryClass is in megabytes: a class of 64 gives 64*1024*1024/8 = 8,388,608 bytes of
		// cache.
		mMemoryCache = new LruCache<String, Bitmap>(memoryClass * 1024 * 1024 / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts bytes, matching the byte-based maximum given to the cache.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/** 须在主线程调用 */
	public void loadImage(final String url, final ImageView imageView) {
		// Set before the cache check, so a late download for an earlier URL finds a different tag
		// and leaves this view alone.
		imageView.setTag(url);
		Bitmap cached = mMemoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				// A failed download keeps the view's current image and caches nothing, so a later
				// loadImage tries again.
				if (bitmap == null) {
					return;
				}
				mMemoryCache.put(url, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread through mHandler; tags are compared with equals
						// because each load passes its own String.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			in = conn.getInputStream();
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Logger.e(e);
			return null;
		} finally {
			IOUtils.closeSilently(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public void clearMemoryCache() {
		mMemoryCache.evictAll();
	}
}
