/*
 * Stores the pace chosen in a time picker as the "alarmPace" preference when the dialog button is
 * clicked.
 */
package com.taltarex.companion.announce;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TimePicker;

import com.taltarex.companion.Unit;

class PaceTargetClickListener implements DialogInterface.OnClickListener {
  final TimePicker picker;
  final SharedPreferences preferences;
  final Announcers$PaceTarget target;

  PaceTargetClickListener(Announcers$PaceTarget target, TimePicker picker,
                          SharedPreferences preferences) {
    this.target = target;
    this.picker = picker;
    this.preferences = preferences;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    // The hour is the whole part and the minutes are the fraction: 5:30 gives 5.5, or 5.5 × 1.609
    // ≈ 8.85 when the unit is not imperial.
    float pace = picker.getCurrentMinute();
    pace /= 60;
    pace += picker.getCurrentHour();
    if (target.announcers.unit != Unit.IMPERIAL)
      pace *= 1.609F;

    preferences.edit().putFloat("alarmPace", pace).commit();

  }
}
