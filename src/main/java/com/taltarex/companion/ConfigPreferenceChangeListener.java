/*
 * Shows dialog 1 of the config activity when a preference is switched on, and always accepts the
 * change.
 */
package com.taltarex.companion;

import android.preference.Preference;

class ConfigPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
	final ConfigActivity activity;

	ConfigPreferenceChangeListener(ConfigActivity configActivity) {
		this.activity = configActivity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The new value must be a Boolean, or the cast throws ClassCastException.
		if ((Boolean) newValue) {
			activity.showDialog(1);
		}
		return true;
	}
}
