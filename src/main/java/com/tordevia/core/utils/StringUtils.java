/*
 * String helpers: null-tolerant empty and trim checks, text between two markers, and an
 * hour:minute clock string.
 */
package com.tordevia.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

	/** null或长度为0 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static String trim(String str) {
		return str == null ? null : str.trim();
	}

	/**
	 * 截取start之后到end之前的部分，没有end则截到末尾，没有start返回空串。
	 * 例如 substring("catalog=movie&page=1", "catalog=", "&") 得到 "movie"
	 */
	public static String substring(String str, String start, String end) {
		// str, start and end must be non-null; indexOf throws NullPointerException on a null
		// argument.
		int begin = str.indexOf(start);
		if (begin < 0) {
			return "";
		}
		begin += start.length();
		// The search for end starts after start: "a=1&b=2" with "b=" and "&" finds no "&" after
		// index 6 and returns "2".
		int stop = str.indexOf(end, begin);
		return stop < 0 ? str.substring(begin) : str.substring(begin, stop);
	}

	/** 当前时间，如 20:35 */
	public static String currentTimeString() {
		return new SimpleDateFormat("HH:mm").format(new Date());
	}
}
