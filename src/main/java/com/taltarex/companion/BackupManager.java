/*
 * Registers a SharedPreferencesBackupHelper for each of six preferences files, keyed by file name,
 * for Android key-value backup.
 */
package com.taltarex.companion;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class BackupManager extends BackupAgentHelper {

	public void onCreate() {
		addSharedPrefsHelper("PlanChooserScreen");
		addSharedPrefsHelper("PlanHistory");
		addSharedPrefsHelper("Purchase");
		// Named in the form PreferenceManager uses for an app's default preferences.
		addSharedPrefsHelper("com.taltarex.companion_preferences");
		addSharedPrefsHelper("MelraTia");
		addSharedPrefsHelper("purchaseState");
	}
	
	private void addSharedPrefsHelper(String name) {
		addHelper( name, new SharedPreferencesBackupHelper(this, name));
	}

}
