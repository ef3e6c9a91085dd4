/*
 * Relays a row checkbox's toggle into the enabled flag of the Announcement bound to that row; the
 * adapter reference is stored but unused here.
 */
package com.taltarex.companion.announce;

import android.widget.CompoundButton;

class AnnouncerCheckListener implements CompoundButton.OnCheckedChangeListener {
	final AnnouncerListAdapter adapter;
	final Announcement announcement;

	AnnouncerCheckListener(AnnouncerListAdapter adapter, Announcement announcement) {
		this.adapter = adapter;
		this.announcement = announcement;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		announcement.setEnabled(isChecked);
	}
}
