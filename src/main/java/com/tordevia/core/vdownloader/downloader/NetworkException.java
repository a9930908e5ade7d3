package com.tordevia.core.vdownloader.downloader;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class NetworkException {
	/**
	 * These are the only exceptions HTTPDownloader and HLSDownloader retry. Any other exception
	 * ends the download.
	 */
	public static boolean isNetworkException(Exception e){
		return e instanceof SocketException
				|| e instanceof SocketTimeoutException
				|| e instanceof UnknownHostException;
	}
}
