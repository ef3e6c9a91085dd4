/*
 * Settings screen for calorie and heart-rate values. A ProfileEditor bound to this activity loads
 * the saved values when the screen is created and saves them when it is destroyed, and the
 * action-bar home button closes it.
 */
package com.taltarex.companion.hrm;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.taltarex.companion.R;
import com.taltarex.companion.calories.ProfileEditor;

public class CaloriePrefActivity extends Activity {
	
	private ProfileEditor profileEditor;
	boolean loaded = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.calorie_pref_layout);
		setTitle("Calorie and Heart Rate");
		profileEditor = new ProfileEditor(this, false);
		profileEditor.loadSettings();
        setupActionBar();
        super.onCreate(savedInstanceState);
	}
    
    /**
     * The action bar exists only from API 11 on, and getActionBar can still return null when the
     * theme has none.
     */
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
        	ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        // Returning false leaves items other than home to other handlers.
        return false;
    }

	@Override
	protected void onDestroy() {
		// Saving here keeps edits however the activity finishes, including through the home
		// button.
		profileEditor.saveSettings();
		super.onDestroy();
	}
}
