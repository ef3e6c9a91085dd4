package com.taltarex.companion;

import android.widget.CompoundButton;
import android.widget.Spinner;

/**
 * Switches a form between distance and time when one of its mode radios is checked.
 */
class CustomRunToggleListener implements CompoundButton.OnCheckedChangeListener {
	final CustomRun run;

	CustomRunToggleListener(CustomRun run) {
		this.run = run;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// The radio being unchecked follows from the other one being checked.
		if (!isChecked) {
			return;
		}
		if (button == run.funRunDistanceRadio || button == run.funRunTimeRadio) {
			run.setModeControls(button == run.funRunDistanceRadio, run.funRunDistanceRadio, run.funRunTimeRadio,
					new Spinner[] { run.funRunUnitSpinner });
		} else {
			run.setModeControls(button == run.intervalDistanceRadio, run.intervalDistanceRadio, run.intervalTimeRadio,
					new Spinner[] { run.intervalRunUnitSpinner, run.intervalWalkUnitSpinner });
		}
	}
}
