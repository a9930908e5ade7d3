package com.tordevia.core.utils;

public class ConvertToUtils {

	/**
	 * A null, empty or non-numeric string throws NumberFormatException.
	 */
	public static int toInt(String str) {
		return Integer.parseInt(str);
	}
}
