/*
 * Drives MainActivity under Robolectric and checks what a user would see: tab labels, list rows,
 * toasts, dialogs, started intents and files on the emulated storage. Each step runs inside await,
 * so the loading thread it starts has ended and its posted results have run before assertions read
 * the screen. Storage reads as unmounted unless mount runs before start. await, list and row are
 * static and package-visible so AppStart can reuse them.
 */
package com.solreren.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * Runs action, waits (bounded) for the work threads that it starts to end, and only then runs
	 * what they posted to the main looper, as a busy UI thread would.
	 */
	static void await(Runnable action) throws InterruptedException {
		// Threads alive before the action are ignored; only new ones with Java's default
		// "Thread-N" name are joined, so a thread started under another name is not waited for.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		action.run();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				// Bounded to 10 seconds per thread; one still running then is left behind, and
				// whatever it posts later is missed.
				thread.join(10000);
			}
		}
		// Runs after the joins, so the results those threads posted are already queued and get
		// applied in one pass, as the UI thread would.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.list_view);
	}

	/** The texts of row position, as the list's adapter binds them. */
	static List<String> row(MainActivity activity, int position) {
		// A null convertView makes the adapter inflate and bind a fresh row, leaving the rows the
		// ListView shows untouched.
		View row = list(activity).getAdapter().getView(position, null, list(activity));
		// In the app tabs the second view holds the package name, as tabTwoListsLaunchableApps
		// checks.
		return Arrays.asList(text(row, R.id.app_name), text(row, R.id.app_size));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void start() throws InterruptedException {
		// setup runs create through resume; await then lets tab 1's load finish.
		await(() -> controller = Robolectric.buildActivity(MainActivity.class).setup());
		activity = controller.get();
	}

	private void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void clickTab(int id) throws InterruptedException {
		// Cleared first so a toast from an earlier step can't pass for this click's, and
		// getLatestToast can be null.
		ShadowToast.reset();
		await(() -> activity.findViewById(id).performClick());
	}

	/** Clicks the share button of row position, as the list binds it. */
	private void share(int position) throws InterruptedException {
		View row = list(activity).getAdapter().getView(position, null, list(activity));
		// The tests rely on the button bound for position acting on that row's app.
		await(() -> ((AppShareAdapter.ViewHolder) row.getTag()).email_btn.performClick());
	}

	private File storage(String path) {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		// Creates missing parent folders so nested paths such as "Download/deep/App.APK" can be
		// written.
		file.getParentFile().mkdirs();
		return file;
	}

	private static void write(File file, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		// Platform-default encoding; the ASCII text "not an archive" gives 14 bytes, hence "14 B"
		// in the listing test.
		out.write(text.getBytes());
		out.close();
	}

	@Test
	public void startShowsTabsAndBannerAndLoadsTabOne() throws Exception {
		start();
		assertEquals("APK Files", ((Button) activity.findViewById(R.id.tab_1)).getText().toString());
		assertEquals("Apps", ((Button) activity.findViewById(R.id.tab_2)).getText().toString());
		assertEquals("Share Apps", ((Button) activity.findViewById(R.id.tab_3)).getText().toString());
		LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.adlayout);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
		assertTrue(list(activity).getAdapter() instanceof ApkAdapter);
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
		// Storage reads as unmounted until a test mounts it.
		assertEquals(activity.getString(R.string.msg_nosdcard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabOneListsApkFilesInAnyFolderAndCase() throws Exception {
		mount();
		start();
		// Mounted but holding no APK yet, tab 1 gives the no-APK toast.
		assertEquals(activity.getString(R.string.msg_noapk), ShadowToast.getTextOfLatestToast());

		// Needs target/app.ap_ from the build; copied into a nested folder with an upper-case
		// extension, so it is listed only if the search recurses and ignores case.
		Files.copy(new File("target/app.ap_").toPath(), storage("Download/deep/App.APK").toPath());
		// An .apk that is not an archive still gets a row.
		write(storage("broken.apk"), "not an archive");
		write(storage("notes.txt"), "text");
		// Neither is listed: FileUtil gives "txt" for the first and "" for the second, which has
		// no dot.
		write(storage("Download/apk"), "no extension");
		clickTab(R.id.tab_1);

		ListAdapter adapter = list(activity).getAdapter();
		Map<String, String> sizes = new HashMap<String, String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			sizes.put(row(activity, i).get(0), row(activity, i).get(1));
		}
		// The label read from the archive, and the file name where the archive can't be read.
		assertEquals(new HashSet<String>(Arrays.asList("App Manager", "broken.apk")), sizes.keySet());
		assertEquals("14 B", sizes.get("broken.apk"));
		// Rows were found, so no "no APK" toast.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void tabTwoListsLaunchableApps() throws Exception {
		start();
		clickTab(R.id.tab_2);
		assertTrue(list(activity).getAdapter() instanceof AppAdapter);
		assertEquals(1, list(activity).getAdapter().getCount());
		assertEquals(Arrays.asList("App Manager", "com.solreren.apps"), row(activity, 0));

		// A label that is styled text, not a String, is listed as its text.
		ResolveInfo styled = new ResolveInfo();
		styled.nonLocalizedLabel = new SpannableString("Styled");
		styled.activityInfo = new ActivityInfo();
		styled.activityInfo.packageName = "styled.app";
		styled.activityInfo.applicationInfo = new ApplicationInfo();
		// Registered for the MAIN/LAUNCHER intent, so it answers the query tab 2 makes when it
		// reloads.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, styled);
		clickTab(R.id.tab_2);
		assertEquals(2, list(activity).getAdapter().getCount());
		assertEquals(Arrays.asList("Styled", "styled.app"), row(activity, 0));
	}

	@Test
	public void tabThreeSharesACopyOfTheApk() throws Exception {
		mount();
		start();
		clickTab(R.id.tab_3);
		share(0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share to Friends", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The APK is shared as a copy named after the app's label in the Apk123 folder.
		File copy = storage("Apk123/App Manager.apk");
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Equal length to target/app.ap_ shows the whole package was copied.
		assertEquals(new File("target/app.ap_").length(), copy.length());
	}

	@Test
	public void tabThreeRefusesUnmountedStorageAndMissingApk() throws Exception {
		start();
		clickTab(R.id.tab_3);
		share(0);
		assertEquals("APK Share Not Allowed.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		AppInfo gone = new AppInfo();
		gone.AppName = "Gone";
		// Appended after this app's row, so it is row 1; its path names no file.
		gone.Path = "/no/such.apk";
		((AppShareAdapter) list(activity).getAdapter()).putAppInfo(gone);
		share(1);
		assertEquals("Not Allowed to Share...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void busyGuardHoldsTabsAndBackWhileLoading() throws Exception {
		// Only created, so the main looper has not yet run tab 1's load.
		activity = Robolectric.buildActivity(MainActivity.class).create().get();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		View progress = activity.findViewById(R.id.progress);
		// Steps the main looper one task at a time until tab 1's load has begun.
		for (int i = 0; i < 1000 && progress.getVisibility() != View.VISIBLE; i++) {
			if (looper.isIdle()) {
				// An idle looper may still get posts from other threads, so wait briefly rather
				// than stop.
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
		}
		// Refused while loading: the toast appears and tab 1's adapter stays in place.
		activity.findViewById(R.id.tab_2).performClick();
		assertEquals("Please Wait Loading...", ShadowToast.getTextOfLatestToast());
		assertTrue(list(activity).getAdapter() instanceof ApkAdapter);
		// Back during a load only toasts; no exit dialog is built.
		activity.onBackPressed();
		assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backAsksBeforeExit() throws Exception {
		start();
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure want to exit?", shadowOf(dialog).getMessage());
		// Cancel closes the dialog and leaves the activity running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the dismissal posted by the click take effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void restartReloadsTheActiveTab() throws Exception {
		start();
		clickTab(R.id.tab_2);
		ListAdapter before = list(activity).getAdapter();
		// A full stop and restart; the tab 2 adapter is then replaced by a fresh one holding the
		// same number of apps.
		await(() -> controller.pause().stop().restart().start().resume());
		assertTrue(list(activity).getAdapter() instanceof AppAdapter);
		assertTrue(list(activity).getAdapter() != before);
		assertEquals(before.getCount(), list(activity).getAdapter().getCount());
	}

	@Test
	public void destroyEmptiesTheShareFolder() throws Exception {
		mount();
		// A leftover share copy from before this run; destroy is expected to delete it.
		File copy = storage("Apk123/Old.apk");
		write(copy, "shared before");
		start();
		clickTab(R.id.tab_3);
		await(() -> controller.pause().stop().destroy());
		assertFalse(copy.exists());
	}

	@Test
	public void appInfoOrdersByAppName() {
		List<AppInfo> apps = new ArrayList<AppInfo>();
		for (String name : new String[] { "b", "C", "a" }) {
			AppInfo app = new AppInfo();
			app.AppName = name;
			apps.add(app);
		}
		// A bare AppInfo serves only as the comparator.
		Collections.sort(apps, new AppInfo());
		// The result matches case-sensitive String order: 'C' (67) sorts before 'a' (97) and 'b'
		// (98), so upper case comes first.
		assertEquals("C", apps.get(0).AppName);
		assertEquals("a", apps.get(1).AppName);
		assertEquals("b", apps.get(2).AppName);
	}
}
