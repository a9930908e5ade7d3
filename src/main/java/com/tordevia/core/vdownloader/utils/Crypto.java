/*
 * Hashes text with MD5 into a 32-character lowercase hex string.
 */
package com.tordevia.core.vdownloader.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypto {

	/**
	 * 字符串(UTF-8)的MD5,32位小写十六进制
	 */
	public static String md5(String plain) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// b & 0xff makes the byte unsigned so -1 prints as "ff", and %02x pads 0x0a to
				// "0a", giving exactly two characters per byte.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these are rethrown unchecked
			// instead of declared; a null plain throws NullPointerException.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
