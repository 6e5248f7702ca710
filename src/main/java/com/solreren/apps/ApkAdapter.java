/*
 * Collects ApkFile entries through putApkFile and binds each to a list_item row. getView inflates
 * a row only when no recycled one is given, keeps its three views in a ViewHolder on the row's
 * tag, and later rebinds recycled rows through that tag, so every field is set again on every
 * call.
 */
package com.solreren.apps;

import android.app.Activity;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the APK files found on storage: the app's icon and label read from the archive, or the
 * file name where the archive can't be read, and the file's size.
 */
public class ApkAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Rows follow insertion order; nothing here removes or reorders entries.
	 */
	private ArrayList<ApkFile> apkList = new ArrayList<ApkFile>();
	/**
	 * Kept for formatFileSize, which takes a Context.
	 */
	private Activity context;

	public ApkAdapter(Activity context) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void putApkFile(ApkFile apkFile) {
		apkList.add(apkFile);
	}

	@Override
	public int getCount() {
		return apkList.size();
	}

	@Override
	public Object getItem(int position) {
		return apkList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it names a row, not a file.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, null);
			holder = new ViewHolder();
			holder.app_icon = (ImageView) convertView
					.findViewById(R.id.app_icon);
			holder.app_name = (TextView) convertView.findViewById(R.id.app_name);
			holder.app_size = (TextView) convertView.findViewById(R.id.app_size);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ApkFile apkFile = apkList.get(position);
		// Null clears the icon a recycled row may still show.
		holder.app_icon.setImageDrawable(apkFile.appIcon);
		// Files whose archive gave no label fall back to their file name, for example
		// "broken.apk".
		holder.app_name.setText(apkFile.appName != null ? apkFile.appName
				: apkFile.fileName);
		// For example, a 14-byte file shows as "14 B".
		holder.app_size.setText(Formatter.formatFileSize(context,
				apkFile.fileSize));
		return convertView;
	}

	/**
	 * Caches row views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView app_icon;
		TextView app_name;
		TextView app_size;
	}
}
