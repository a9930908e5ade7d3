/*
 * File helpers to delete a file only if it exists and to take the name after a path's last slash.
 */
package com.tordevia.core.utils;

import java.io.File;

public class FileUtils {

	/** 文件存在时删除，返回是否删除了 */
	public static boolean deleteFile(File file) {
		return file.exists() && file.delete();
	}

	/** 路径最后一个"/"之后的文件名 */
	public static String getName(String path) {
		// With no slash, lastIndexOf gives -1 and the whole path is returned; "a/b/" gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
