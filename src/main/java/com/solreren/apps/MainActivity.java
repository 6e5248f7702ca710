/*
 * Runs a three-tab screen that shares one ListView. Tab 1 scans external storage, plus the
 * directory in SECONDARY_STORAGE, for APK files. Tab 2 lists launchable apps, and tab 3 lists the
 * same apps for sharing. Each tab click builds a fresh adapter and starts a worker thread that
 * hands every found item to the UI thread, so rows appear one at a time. isLoading blocks tab
 * switches and the back key during a load, activeTab lets onRestart reload the current tab, and
 * onDestroy starts the share-folder cleanup and destroys the banner.
 */
package com.solreren.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.List;

public class MainActivity extends Activity {

	private Button tab_1, tab_2, tab_3;
	private ListView list_view;
	private ProgressBar mProgress;
	private ApkAdapter apkAdapter;
	private AppAdapter appAdapter;
	private AppShareAdapter shareAdapter;
	/**
	 * Created on the main thread, so every Runnable posted to it runs on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set and cleared only inside Runnables posted by showProgress and hideProgress; while true,
	 * tab clicks and the back key are refused.
	 */
	private boolean isLoading;
	/**
	 * Stays 0 until the first tab click; onRestart reloads the tab numbered here and does nothing
	 * for 0.
	 */
	private int activeTab = 0;
	//=========== AdMob =====================
	public static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private AdView adView;
	private LinearLayout ad_layout;

	private View.OnClickListener onTabClick1 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isLoading) {
				showToast("Please Wait Loading...");
				return;
			}
			activeTab = 1;
			setSelection(v.getId());

			// A fresh adapter is built on each click, so reselecting a tab discards old rows and
			// fills the list from empty.
			apkAdapter = new ApkAdapter(MainActivity.this);
			list_view.setAdapter(apkAdapter);

			scanFileSystem();
		}
	};

	private View.OnClickListener onTabClick2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isLoading) {
				showToast("Please Wait Loading...");
				return;
			}
			activeTab = 2;
			setSelection(v.getId());

			appAdapter = new AppAdapter(MainActivity.this);
			list_view.setAdapter(appAdapter);

			// Passing false routes each app to appAdapter; tab 3 passes true to route them to
			// shareAdapter.
			loadApplications(false);
		}
	};

	private View.OnClickListener onTabClick3 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isLoading) {
				showToast("Please Wait Loading...");
				return;
			}
			activeTab = 3;
			setSelection(v.getId());

			shareAdapter = new AppShareAdapter(MainActivity.this);
			list_view.setAdapter(shareAdapter);

			loadApplications(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Posted rather than run now, so it executes after onCreate returns, by which time
		// mProgress is assigned.
		hideProgress();
		mProgress = (ProgressBar) findViewById(R.id.progress);

		tab_1 = (Button) findViewById(R.id.tab_1);
		tab_1.setOnClickListener(onTabClick1);

		tab_2 = (Button) findViewById(R.id.tab_2);
		tab_2.setOnClickListener(onTabClick2);

		tab_3 = (Button) findViewById(R.id.tab_3);
		tab_3.setOnClickListener(onTabClick3);

		list_view = (ListView) findViewById(R.id.list_view);

		// Loads tab 1 on start and sets activeTab to 1.
		tab_1.performClick();
		
		//=========== AdMob =====================
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID);
		ad_layout = (LinearLayout) findViewById(R.id.adlayout);
		ad_layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the last active tab by re-clicking it; if a load is still running, the click
		// only shows the wait toast.
		switch (activeTab) {
		case 1:
			tab_1.performClick();
			break;
		case 2:
			tab_2.performClick();
			break;
		case 3:
			tab_3.performClick();
			break;
		}
	}

	/**
	 * Posting keeps the view and isLoading updates on the UI thread even when called from a
	 * worker.
	 */
	private void showProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				isLoading = true;
				mProgress.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				isLoading = false;
				mProgress.setVisibility(View.GONE);
			}
		});
	}

	private void setSelection(int id) {
		if (R.id.tab_1 == id) {
			tab_1.setBackgroundResource(R.drawable.tab_active);
			tab_2.setBackgroundResource(R.drawable.tab_inactive);
			tab_3.setBackgroundResource(R.drawable.tab_inactive);
		} else if (R.id.tab_2 == id) {
			tab_1.setBackgroundResource(R.drawable.tab_inactive);
			tab_2.setBackgroundResource(R.drawable.tab_active);
			tab_3.setBackgroundResource(R.drawable.tab_inactive);
		} else if (R.id.tab_3 == id) {
			tab_1.setBackgroundResource(R.drawable.tab_inactive);
			tab_2.setBackgroundResource(R.drawable.tab_inactive);
			tab_3.setBackgroundResource(R.drawable.tab_active);
		}
		// Padding is reapplied after the backgrounds because setting a background can replace a
		// view's padding with the drawable's own.
		tab_1.setPadding(0, 8, 0, 11);
		tab_2.setPadding(0, 8, 0, 11);
		tab_3.setPadding(0, 8, 0, 11);
	}

	/**
	 * Walks the primary external storage root on a worker thread, then the SECONDARY_STORAGE
	 * directory if that variable is set, adding rows as APKs are found.
	 */
	private void scanFileSystem() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				showProgress();
				if (isMediaPresent()) {
					File mainDir = Environment.getExternalStorageDirectory();
					if (mainDir != null) {
						getApkFileList(mainDir);
					}
					// Detect Ext Card Path
					String path = System.getenv("SECONDARY_STORAGE");
					if (path != null) {
						File secDir = new File(path);
						if (secDir != null) {
							getApkFileList(secDir);
						}
					}
					// Posted after the rows that refreshListView queued, so it counts them.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (apkAdapter.getCount() == 0) {
								showToast(getString(R.string.msg_noapk));
							}
						}
					});
				} else {
					// With no mounted storage no scan happens, but hideProgress below still clears
					// the loading state.
					showToast(getString(R.string.msg_nosdcard));
				}
				hideProgress();
			}
		});
		t.start();
	}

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
	 * Walks the tree depth-first and skips a directory whose listing is null; a file is added when
	 * FileUtil.getFileType returns apk in any letter case, so Game.APK matches.
	 */
	public void getApkFileList(File root) {
		if (root != null && root.isDirectory()) {
			File[] list = root.listFiles();
			if (list != null) {
				for (File file : list) {
					if (file.isFile()) {
						if (FileUtil.getFileType(file).equalsIgnoreCase("apk")) {
							onApkFileFound(file);
						}
					} else {
						getApkFileList(file);
					}
				}
			}
		}
	}

	/**
	 * Runs on the scan thread; an archive the PackageManager can't parse still becomes a row, with
	 * null name and icon.
	 */
	private void onApkFileFound(File file) {
		String fileName = file.getName();
		String filePath = file.getAbsolutePath();
		long fileSize = file.length();
		String appName = null;
		Drawable appIcon = null;
		PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(filePath, 0);
		if (packageInfo != null) {
			final ApplicationInfo appInfo = packageInfo.applicationInfo;
			// From API 8 on, points the archive's ApplicationInfo at the file itself so label and
			// icon load from the APK's own resources.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				appInfo.sourceDir = filePath;
				appInfo.publicSourceDir = filePath;
			}
			appName = getPackageManager().getApplicationLabel(appInfo).toString();
			appIcon = getPackageManager().getApplicationIcon(appInfo);
		}

		final ApkFile apkFile = new ApkFile(fileName, filePath, fileSize, appName, appIcon);
		refreshListView(apkFile);
	}

	/**
	 * Hands each file to the UI thread, where the adapter is changed and notified.
	 */
	private void refreshListView(final ApkFile apkFile) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (apkAdapter != null) {
					apkAdapter.putApkFile(apkFile);
					apkAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * The loading flag covers the whole query, while rows arrive one by one through onAppLoad.
	 */
	private void loadApplications(final boolean isThirdTab) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				showProgress();
				getDownloadedApps(isThirdTab);
				hideProgress();
			}
		});
		t.start();
	}

	/**
	 * Lists apps by launcher activity, so an app with two launcher entries gives two rows and one
	 * with none is absent. If the icon lookup throws, the row is still added without an icon.
	 */
	private void getDownloadedApps(final boolean isThirdTab) {
		PackageManager pkg = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> mApps = pkg.queryIntentActivities(mainIntent, 0);
		for (int i = 0; i < mApps.size(); i++) {
			AppInfo app = new AppInfo();
			final ResolveInfo info = mApps.get(i);
			app.AppName = info.loadLabel(pkg).toString();
			app.PackageName = info.activityInfo.packageName;
			app.Path = info.activityInfo.applicationInfo.publicSourceDir;
			try {
				app.AppIcon = pkg.getApplicationIcon(app.PackageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			onAppLoad(app, isThirdTab);
		}
	}

	/**
	 * Runs on the UI thread; the flag picks exactly one adapter, skipped when that adapter is
	 * null.
	 */
	private void onAppLoad(final AppInfo app, final boolean isThirdTab) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isThirdTab && appAdapter != null) {
					appAdapter.putAppInfo(app);
					appAdapter.notifyDataSetChanged();
				}
				if (isThirdTab && shareAdapter != null) {
					shareAdapter.putAppInfo(app);
					shareAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Posts to the UI thread so worker threads can call it, showing msg in the custom toast_custom
	 * layout.
	 */
	private void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(MainActivity.this, msg,
						Toast.LENGTH_SHORT);
				View view = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.toast_custom, null);
				TextView text = (TextView) view.findViewById(R.id.icon_text);
				text.setText(msg);
				toast.setView(view);
				toast.show();
			}
		});
	}

	/**
	 * Cleanup of copied APKs runs on its own thread after the activity is gone, and only if the
	 * share tab was opened.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shareAdapter != null) {
			shareAdapter.doCleanUp();
		}
		//=========== AdMob =====================
		if (adView != null) {
			adView.destroy();
		}
	}

	/**
	 * Refused while loading; otherwise a Yes/No dialog asks before finish() closes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (isLoading) {
			showToast("Loading...");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure want to exit?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
