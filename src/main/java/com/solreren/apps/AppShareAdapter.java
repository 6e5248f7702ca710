/*
 * Backs a list of launchable apps, one row per AppInfo with icon, label, package name and a share
 * button. A press copies the app's APK into the Apk123 folder on external storage on a worker
 * thread, then opens a send chooser with the copy attached. A non-cancelable progress dialog kept
 * in a field covers the copy. Each row's button id is overwritten with its position so one shared
 * listener can find the row, and doCleanUp later empties the folder.
 */
package com.solreren.apps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AppShareAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
	private Activity context;
	private ProgressDialog dialog;

	/**
	 * Shared by every row's button; it resolves the row from the id getView assigned, and starts
	 * sharing only when the APK path still exists, otherwise it shows a toast.
	 */
	private View.OnClickListener onShare = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button id holds the list position
			int id = v.getId();
			AppInfo appInfo = appList.get(id);
			final File apkfile = new File(appInfo.Path);
			if (apkfile.exists()) {
				// Stored in a field so shareApp's callbacks can dismiss it once the copy finishes
				// or fails.
				dialog = ProgressDialog.show(context, "",
						"Attaching. Please wait...", true);
				dialog.setCancelable(false);
				shareApp(apkfile, appInfo.AppName);
			} else {
				showToast("Not Allowed to Share...");
			}
		}
	};

	public AppShareAdapter(Activity context) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void putAppInfo(AppInfo app) {
		appList.add(app);
	}

	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A view is inflated only when convertView is null; its children are cached in a ViewHolder
	 * tag so reused rows skip findViewById.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item3, null);
			holder = new ViewHolder();
			holder.app_icon = (ImageView) convertView
					.findViewById(R.id.app_icon);
			holder.app_name = (TextView) convertView.findViewById(R.id.app_name);
			holder.app_size = (TextView) convertView.findViewById(R.id.app_size);
			holder.email_btn = (Button) convertView
					.findViewById(R.id.email_button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AppInfo app = appList.get(position);
		if (app.AppIcon != null) {
			holder.app_icon.setImageDrawable(app.AppIcon);
		}
		holder.app_name.setText(app.AppName);
		holder.app_size.setText(app.PackageName);
		// The row position is read back by onShare, so a press on row 4 fetches appList.get(4).
		holder.email_btn.setId(position);
		holder.email_btn.setOnClickListener(onShare);
		return convertView;
	}

	/**
	 * After the copy, success builds and starts the chooser on the UI thread, while failure
	 * dismisses the dialog and shows a toast.
	 */
	private void shareApp(final File apkFile, final String appName) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				File apk = copyFile(apkFile, appName);
				if (apk != null) {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissDialog();
							Intent sharingIntent = new Intent(
									Intent.ACTION_SEND);
							sharingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharingIntent.setType("application/vnd.android.package-archive");
							sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
									"Sharing APK From App Manager");
							sharingIntent
									.putExtra(
											Intent.EXTRA_TEXT,
											"Available on Play Store https://play.google.com/store/apps/details?id=com.solreren.apps&hl=en");
							sharingIntent.putExtra(Intent.EXTRA_STREAM,
									Uri.fromFile(apk));
							context.startActivity(Intent.createChooser(
									sharingIntent, "Share to Friends"));
						}
					});
				} else {
					dismissDialog();
					showToast("APK Share Not Allowed.");
				}
			}
		});
		t.start();
	}

	/**
	 * Posts to the UI thread so worker threads can call it, and does nothing when context is null.
	 */
	private void showToast(final String msg) {
		if (context != null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(context, msg,
							Toast.LENGTH_SHORT);
					View view = LayoutInflater.from(context).inflate(
							R.layout.toast_custom, null);
					TextView text = (TextView) view
							.findViewById(R.id.icon_text);
					text.setText(msg);
					toast.setView(view);
					toast.show();
				}
			});
		}
	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * True only for MEDIA_MOUNTED, meaning readable and writable; a read-only mount returns false.
	 */
	private boolean isMediaPresent() {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		}
		return mExternalStorageAvailable;
	}

	/**
	 * Returns the copy, or null when storage isn't mounted or the copy throws; an app labelled
	 * Notes goes to Apk123/Notes.apk, so apps sharing a label overwrite one file.
	 */
	private File copyFile(File src, String appName) {
		File destFile = null;
		File dir = createDir("Apk123");
		if (dir != null) {
			File dst = new File(dir, appName + ".apk");
			try {
				copyFile(src, dst);
				destFile = dst;
			} catch (Exception e) {
				destFile = null;
				e.printStackTrace();
			}
		}
		return destFile;
	}

	/**
	 * Copies 1024-byte chunks until read yields no bytes; the nested finally blocks close the
	 * output first and still close the input when opening the output throws.
	 */
	void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The mkdir result is not checked, so the returned folder may not exist; null comes back only
	 * when storage isn't mounted or the root is null.
	 */
	private File createDir(String folderName) {
		File dir = null;
		if (isMediaPresent()) {
			File sdDir = Environment.getExternalStorageDirectory();
			if (sdDir != null) {
				dir = new File(sdDir, folderName);
				if (dir != null && !dir.exists()) {
					dir.mkdir();
				}
			}
		}
		return dir;
	}

	/**
	 * Waits 3000 ms, then deletes every file directly inside Apk123; any exception, including a
	 * null listing, is swallowed.
	 */
	public void doCleanUp() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File dir = createDir("Apk123");
					Thread.sleep(3000);
					if (dir != null) {
						for (File file : dir.listFiles()) {
							file.delete();
						}
					}
				} catch (Exception e) {
				}
			}
		});
		t.start();
	}

	static class ViewHolder {
		ImageView app_icon;
		TextView app_name;
		TextView app_size;
		Button email_btn;
	}
}
