/*
 * Chooses a downloader from the URL's form and defines the codes and listener interfaces that
 * downloaders report through.
 */
package com.tordevia.core.vdownloader.downloader;

import com.tordevia.core.vdownloader.utils.Log;

public abstract class VideoDownloader {
	/**
	 * INF_ codes go to OnInfoListener with an extra value: a percent for INF_PROGRESS and bytes
	 * per second for INF_DOWNLOAD in HTTPDownloader.
	 */
	public static final int INF_STARTING = 100;
	public static final int INF_PROGRESS = 101;
	public static final int INF_DOWNLOAD = 102;
	public static final int INF_COMPLETE = 103;
	/**
	 * ERR_ codes are negative and go to OnErrorListener.
	 */
	public static final int ERR_TIME_OUT = -201;
	public static final int ERR_IO_EXCEP = -202;
	public static final int ERR_INTERUPT = -203;
	public static final int ERR_URL_EMPTY = -204;
	
	/**
	 * 
	 * @param url 下载地址
	 * @param fullPath 文件全路径
	 */
	public static VideoDownloader create(String url, String fullPath, OnInfoListener infoListener, OnErrorListener errorListener) throws UnknownStreamException{
		// The .m3u8 test comes first, so an http playlist URL goes to HLSDownloader; https and
		// other schemes throw.
		if(url.endsWith(".m3u8"))
			return HLSDownloader.newInstance(url, fullPath, infoListener, errorListener);
		else if(url.startsWith("http://"))
			return HTTPDownloader.newInstance(url, fullPath, infoListener, errorListener);
		else{
			Log.e("[VideoDownloader]UnknownStreamException:", url);
			throw new UnknownStreamException();
		}
	}
	
	public abstract void start() throws InvalidStreamException;
	
	public interface OnInfoListener{
		public boolean onInfo(int infoType, long ext);		
	}
	
	public interface OnErrorListener{
		/**
		 * 
		 * @param error 错误类型
		 * @param params 错误参数
		 */
		public boolean onError(int error, long params);
	}
}
