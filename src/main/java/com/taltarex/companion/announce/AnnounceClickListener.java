/*
 * When the row's settings button is pressed, runs the bound announcer's init with the preference
 * activity as the Context; BaseAnnouncer's init does nothing.
 */
package com.taltarex.companion.announce;

import android.view.View;

class AnnounceClickListener implements View.OnClickListener {
	final AnnounceAdapter adapter;
	final Configurable announcer;

	AnnounceClickListener(AnnounceAdapter adapter, Configurable announcer) {
		this.adapter = adapter;
		this.announcer = announcer;
	}

	@Override
	public void onClick(View v) {
		announcer.init(adapter.activity);
	}
}
