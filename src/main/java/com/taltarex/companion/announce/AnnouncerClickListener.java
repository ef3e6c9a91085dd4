/*
 * Opens the settings of the Announcement bound to a list row when its settings button is clicked,
 * using the adapter's activity.
 */
package com.taltarex.companion.announce;

import android.view.View;

class AnnouncerClickListener implements View.OnClickListener {
	final AnnouncerListAdapter adapter;
	final Announcement announcement;

	AnnouncerClickListener(AnnouncerListAdapter adapter, Announcement announcement) {
		this.adapter = adapter;
		this.announcement = announcement;
	}

	@Override
	public void onClick(View v) {
		announcement.showSettings(adapter.activity);
	}
}
