package com.tordevia.core.utils;

import android.content.Context;

public class ConvertToUtils {

	/** dip换算成像素，四舍五入 */
	public static int dipToPX(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int toInt(String str) {
		return Integer.parseInt(str);
	}
}
