/*
 * Each row is bound by AppShareAdapter and then has its share button hidden, on new and recycled
 * rows alike.
 */
package com.solreren.apps;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lists launchable apps with the rows of AppShareAdapter (icon, label, package name), without the
 * share button.
 */
public class AppAdapter extends AppShareAdapter {

	public AppAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ViewHolder below resolves to AppShareAdapter's, read from the tag the parent set.
		View row = super.getView(position, convertView, parent);
		((ViewHolder) row.getTag()).email_btn.setVisibility(View.GONE);
		return row;
	}
}
