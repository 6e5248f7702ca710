/*
 * Reads a file's type from its name alone.
 */
package com.solreren.apps;

import java.io.File;

public class FileUtil {

	/**
	 * Returns the file name's extension without the dot, or "" for a name with no extension.
	 */
	public static String getFileType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Only the last dot counts: "a.tar.gz" gives "gz", and "App.APK" keeps "APK".
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
