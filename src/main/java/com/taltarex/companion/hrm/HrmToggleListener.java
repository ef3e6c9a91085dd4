/*
 * Checkbox handler that turns heart rate monitoring on or off. It sets the activity's hrmEnabled
 * flag, saves it under the "enableHRM" preference, and then has the activity refresh its enabled
 * state.
 */
package com.taltarex.companion.hrm;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class HrmToggleListener implements CompoundButton.OnCheckedChangeListener {
    final HrmPairActivity activity;
    final SharedPreferences preferences;

    HrmToggleListener(HrmPairActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The flag is set first because the save below reads it from the activity.
        activity.hrmEnabled = isChecked;
        // commit() writes synchronously, so the stored "enableHRM" value is in place before
        // refreshEnabledState() runs.
        preferences.edit()
                .putBoolean("enableHRM", activity.hrmEnabled)
                .commit();
        activity.refreshEnabledState();
    }
}
