/*
 * Closes a stream while discarding any IOException, so it can be called in finally blocks.
 */
package com.tordevia.core.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

	/** 关闭流并忽略异常，null时什么也不做 */
	public static void closeSilently(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
