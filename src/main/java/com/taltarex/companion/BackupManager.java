package com.taltarex.companion;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up and restores each SharedPreferences file listed in onCreate. A preferences file left
 * off this list is not backed up.
 */
public class BackupManager extends BackupAgentHelper {

	public void onCreate() {
		final String s1 = "PlanChooserScreen";
		addSharedPrefsHelper(s1);
		final String s2 = "PlanHistory";
		addSharedPrefsHelper(s2);
		final String s3 = "Purchase";
		addSharedPrefsHelper(s3);
		final String s4 = "com.taltarex.companion_preferences";
		addSharedPrefsHelper(s4);
		final String s5 = "MelraTia";
		addSharedPrefsHelper(s5);
		final String s6 = "purchaseState";
		addSharedPrefsHelper(s6);
	}
	
	private void addSharedPrefsHelper(String name) {
		addHelper( name, new SharedPreferencesBackupHelper(this, name));
	}

}
