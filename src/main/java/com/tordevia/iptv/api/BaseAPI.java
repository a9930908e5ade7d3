/*
 * Blocking HTTP helpers that return a URL's body as a string: GET puts params in the query and
 * POST sends them as a form. Both ask for gzip, decompress it, allow 10 s to connect and 10 s to
 * read, and return "" instead of throwing when the request fails.
 */
package com.tordevia.iptv.api;

import com.tordevia.core.log.Logger;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;

public class BaseAPI {

	public static String getRequestString(String url,
			HashMap<String, Object> params) {
		String result = "";
		if (params == null) {
			params = new HashMap<String, Object>();
		}
			
		try {
			// The false flag leaves param values unencoded when they are appended to the URL.
			HttpRequest request = HttpRequest.get(url, params, false);
			result = request.acceptGzipEncoding().uncompress(true).connectTimeout(10000).readTimeout(10000).body();
		} catch (Exception e) {
			Logger.e(e);
		} catch (OutOfMemoryError e) {
			Logger.e(e);
		}
		return result;
	}

	public static String postRequestString(String url,
			HashMap<String, Object> params) {
		String result = "";
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		try {
			HttpRequest r = HttpRequest.post(url);
			result = r.acceptGzipEncoding().uncompress(true).connectTimeout(10000).readTimeout(10000).form(params).body();
		} catch (Exception e) {
			Logger.e(e);
		}
		return result;
	}

}
