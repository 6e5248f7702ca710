/*
 * Builds MainActivity inside MainActivityTest.await, so tab 1's load has finished and its results
 * are on screen, then prints each tab label in brackets, each list row as its name and size pair
 * from MainActivityTest.row, and the latest toast's text, null when none was shown.
 */
package com.solreren.apps;

import android.os.Environment;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on Robolectric, its host here, with storage mounted, lets the first tab load and
 * prints what the screen shows. The test command leaves it out; run it with
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private MainActivity activity;

	@Test
	public void start() throws Exception {
		// Must precede the build, or tab 1's load sees unmounted storage and toasts about it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivityTest.await(() -> activity = Robolectric.buildActivity(MainActivity.class).setup().get());
		for (int id : new int[] { R.id.tab_1, R.id.tab_2, R.id.tab_3 }) {
			System.out.println("[" + ((Button) activity.findViewById(id)).getText() + "]");
		}
		for (int i = 0; i < MainActivityTest.list(activity).getAdapter().getCount(); i++) {
			System.out.println(MainActivityTest.row(activity, i));
		}
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
