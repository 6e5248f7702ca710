/*
 * Built once through the constructor and read field by field by ApkAdapter; the fields are public
 * and not final.
 */
package com.solreren.apps;

import android.graphics.drawable.Drawable;

/**
 * One APK file found on storage. appName and appIcon are null where the archive can't be read.
 */
public class ApkFile {
	public String fileName;
	public String filePath;
	/**
	 * In bytes; ApkAdapter formats it for display.
	 */
	public long fileSize;
	public String appName;
	public Drawable appIcon;

	public ApkFile(String fileName, String filePath, long fileSize,
			String appName, Drawable appIcon) {
		this.fileName = fileName;
		this.filePath = filePath;
		this.fileSize = fileSize;
		this.appName = appName;
		this.appIcon = appIcon;
	}
}
