/*
 * A dialog preference for minimum pace, stored as a float of minutes per mile and edited in a
 * TimePicker whose hour field holds whole minutes and whose minute field holds seconds. In metric
 * mode the shown value is divided by 1.609 to give minutes per km, and picker changes are
 * multiplied back. Picker edits update the field at once; closing with OK persists it, and
 * cancelling reloads the stored value.
 */
package com.taltarex.companion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TimePicker;

import com.taltarex.util.RemoteLogger;

public class PacePreference extends DialogPreference implements 
TimePicker.OnTimeChangedListener {

	private TimePicker timePicker;
	private float minimumPace;
	public PacePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PacePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPace(float pace) {
		this.minimumPace = pace;
	}

	public void persistPace() {
		persistFloat(minimumPace);
	}
	
	public float getPace() {
		return minimumPace;
	}
	
	private Unit getUnit() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		Unit unit = Unit.IMPERIAL;
        String unitPref = prefs.getString("units", "0");
        // A non-numeric units value throws here; any number other than 0 or 1 stays imperial.
        int unitId = Integer.parseInt(unitPref);
        switch(unitId) {
        case 0:
        	unit = Unit.IMPERIAL;
        	break;
        case 1:
        	unit = Unit.METRIC;
        	break;
        }
        RemoteLogger.log("UNIT", unit.name());
        return unit;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getFloat(index, 0.0f);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
	    // When restoring, the current field, still 0 unless set earlier, serves only as a fallback
	    // if nothing is stored.
	    setPace(restorePersistedValue ? getPersistedPace() : ((Float) defaultValue).floatValue());
	}

	private float getPersistedPace() {
		return getPersistedFloat(minimumPace);
	}


	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);		
		StringBuilder sb = new StringBuilder();
		sb.append("Minimum Pace ");
		sb.append(getUnit() == Unit.IMPERIAL ? "(min/mile)" : "(min/km)");
		String title = sb.toString();
		setTitle(title);
		builder.setTitle(title);		
		timePicker = new TimePicker(getContext());
		// The 24-hour view lets the hour field run from 0 to 23 with no AM/PM toggle.
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(this);
		int hour = getHourPart();
		int minutes = getMinutePart();
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minutes);
		builder.setView(timePicker);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			persistPace();
		} else {
			// Undoes picker edits already written to the field; 10.0 is used when nothing was
			// stored.
			minimumPace = getPersistedFloat(10.0f);
		}
	}

	private int getMinutePart() {
		// For example, 8.5 min/mile gives hour 8 and minutes 30; in metric, 8.5/1.609 ≈ 5.283
		// gives 5, and 0.283*60 = 16.96 is truncated to 16.
		return (int) ((getPaceInUnits() - getHourPart()) * 60);
	}

	private int getHourPart() {
		return (int) Math.floor(getPaceInUnits());
	}

	private float getPaceInUnits() {
		return getUnit() == Unit.IMPERIAL ? minimumPace : minimumPace / 1.609f;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// Persistent values come back from storage, so only a non-persistent preference saves pace
		// here.
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.pace = getPace();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setPace(myState.pace);
	}

	@Override
	public void onTimeChanged(TimePicker picker, int hour, int minutes) {
		// For example, metric 5:16 gives 5.267 min/km, which is stored as about 8.47 min/mile.
		float pace = hour + minutes / 60.0f;
		setPace(getUnit() == Unit.IMPERIAL ? pace : pace * 1.609f);
	}
}
