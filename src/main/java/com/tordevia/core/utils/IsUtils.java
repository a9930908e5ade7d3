/*
 * Null-tolerant checks for empty collections and for object equality.
 */
package com.tordevia.core.utils;

import java.util.Collection;

public class IsUtils {

	public static boolean isNullOrEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/** 两者都为null也算相等 */
	public static boolean equals(Object a, Object b) {
		// Uses a's equals, so the result follows the rules of a's class.
		return a == null ? b == null : a.equals(b);
	}
}
