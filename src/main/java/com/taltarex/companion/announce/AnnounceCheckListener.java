/*
 * Copies each checkbox change straight into the enabled flag of the announcer it was built for; a
 * new instance is made on each row binding.
 */
package com.taltarex.companion.announce;

import android.widget.CompoundButton;

class AnnounceCheckListener implements CompoundButton.OnCheckedChangeListener {
	final AnnounceAdapter adapter;
	final Configurable announcer;

	AnnounceCheckListener(AnnounceAdapter adapter, Configurable announcer) {
		this.adapter = adapter;
		this.announcer = announcer;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		announcer.setEnabled(isChecked);
	}
}
