/*
 * Saves the selected spinner entry as the mfpDefault preference, which MfpActivity reads to
 * restore the selection.
 */
package com.taltarex.companion.mfp;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
	private final MfpActivity activity;
	private final SharedPreferences settings;

	SpinnerSelectionListener(MfpActivity mfpActivity, SharedPreferences settings) {
		this.activity = mfpActivity;
		this.settings = settings;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // pos is used as an index into spinnerValues, so the spinner's entries must be in the same
        // order as that string array.
        settings.edit().putString("mfpDefault", activity.spinnerValues[pos]).commit();
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }

}
