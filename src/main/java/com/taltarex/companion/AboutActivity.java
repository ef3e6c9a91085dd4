/*
 * Builds the about screen in code rather than from a layout resource: a vertical, centred column
 * with the app label in large text above a version line.
 */
package com.taltarex.companion;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView name = new TextView(this);
		name.setText(getApplicationInfo().loadLabel(getPackageManager()));
		name.setTextSize(24);
		name.setGravity(Gravity.CENTER);
		layout.addView(name);
		TextView version = new TextView(this);
		// If this app's own package lookup fails, the exception is swallowed, and the version line
		// is still added but left empty.
		try {
			version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		version.setGravity(Gravity.CENTER);
		layout.addView(version);
		setContentView(layout);
	}
}
