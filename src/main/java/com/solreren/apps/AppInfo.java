/*
 * Holds one app's label, package name, source path and icon, and orders instances by label when
 * used as a comparator.
 */
package com.solreren.apps;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class AppInfo implements Comparator<AppInfo> {
	public String AppName;
	public String PackageName;
	public String Path;
	public Drawable AppIcon;

	@Override
	public int compare(AppInfo object1, AppInfo object2) {
		return object1.AppName.compareTo(object2.AppName);
	}
}
