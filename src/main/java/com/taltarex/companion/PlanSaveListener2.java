package com.taltarex.companion;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Listener for the plan save buttons.
 */
class PlanSaveListener2 implements View.OnClickListener {

	final CustomRun run;

    PlanSaveListener2(CustomRun run) {
        this.run = run;
    }

    /**
     * Handles both save buttons; any other view reaches access$2800 with plan still null.
     */
    @Override
	public void onClick(View v) {

		// A blank or non-numeric field, or a spinner with no selection, throws and lands in the
		// single catch below.
		try {
			CustomPlanDef plan = null;

			if (v == run.intervalsSaveButton) {
				// Save PF plan definition
				boolean distanceMode = run.intervalsDistanceToggle.isChecked();
				int stages = Integer.parseInt(((EditText) run.findViewById(R.id.PlanStagesText)).getText().toString());
				int runPriority = Integer.parseInt(((EditText) run.findViewById(R.id.PfMaxPriorityText)).getText().toString());
				int restPriority = Integer.parseInt(((EditText) run.findViewById(R.id.PfRestPriorityText)).getText().toString());

				String intensityStr = ((EditText) run.findViewById(R.id.PfIntensityText)).getText().toString();
				String recoveryStr = ((EditText) run.findViewById(R.id.PfRecoveryText)).getText().toString();

				// The name is built from the raw typed text, e.g. "Intervals 5 x (400" plus label,
				// then ", 200" plus label and ")".
				String nameStr = "Intervals " + stages + " x (";

				long intensityLength = 0L;
				long recoveryLength = 0L;

				float intensityDistance = 0;
				float recoveryDistance = 0;

				// Only one pair is filled in; the other mode's length or distance stays at zero.
				if (distanceMode) {
					intensityDistance =
							Float.parseFloat(intensityStr) * run.getDistanceMultiplier(R.id.PfIntensityUnit);
					recoveryDistance =
							Float.parseFloat(recoveryStr) * run.getDistanceMultiplier(R.id.PfRecoveryUnit);
                    nameStr +=
							intensityStr + run.getDistanceUnitLabel(R.id.PfIntensityUnit) + ", ";
                    nameStr +=
							recoveryStr + run.getDistanceUnitLabel(R.id.PfRecoveryUnit) + ")";
				} else {
					// Fractional input is allowed here, and the long cast truncates the product
					// toward zero.
					intensityLength =
							(long)(Float.parseFloat(intensityStr) * CustomRun.access$3500(run, R.id.PfIntensityUnit));
					recoveryLength =
							(long)(Float.parseFloat(recoveryStr) * CustomRun.access$3500(run, R.id.PfRecoveryUnit));
                    nameStr +=
							intensityStr + run.getTimeUnitLabel(R.id.PfIntensityUnit) + ", ";
                    nameStr +=
							recoveryStr + run.getTimeUnitLabel(R.id.PfRecoveryUnit) + ")";
				}

				plan = new CustomPlanDef(
						nameStr,
						stages,
						distanceMode ? PlanStageMode.DISTANCE : PlanStageMode.TIME,
						intensityLength,
						intensityDistance,
						recoveryLength,
						recoveryDistance,
						false,
						runPriority,
						restPriority);

				// Unit text and raw strings are kept as typed, separately from the converted
				// numbers.
				plan.setIntensityUnit(((Spinner) run.findViewById(R.id.PfIntensityUnit)).getSelectedItem().toString());
				plan.setRecoveryUnit(((Spinner) run.findViewById(R.id.PfRecoveryUnit)).getSelectedItem().toString());
				plan.setIntensityValue(intensityStr);
				plan.setRecoveryValue(recoveryStr);

                CustomRun.access$3100(run, "customIntervals", plan);
			}
			else if (v == run.funRunSaveButton) {
				// Save FR plan definition
				boolean distanceMode = run.funRunDistanceToggle.isChecked();
				int runPriority = Integer.parseInt(((EditText) run.findViewById(R.id.FrMaxPriorityText)).getText().toString());
				int restPriority = Integer.parseInt(((EditText) run.findViewById(R.id.FrRestPriorityText)).getText().toString());

				String frStr = ((EditText) run.findViewById(R.id.FrIntensityText)).getText().toString();

				long frLength = 0L;
				float frDistance = 0;

				if (distanceMode) {
					frDistance =
							Float.parseFloat(frStr) * run.getDistanceMultiplier(R.id.FrIntensityUnit);
				} else {
					// Unlike the intervals form, Long.parseLong rejects fractional input such as
					// "1.5", so the error dialog is shown.
					frLength =
							Long.parseLong(frStr) * CustomRun.access$3500(run, R.id.FrIntensityUnit);
				}

				// A fun run is always one stage with zero recovery; only this branch passes true.
				plan = new CustomPlanDef(
						"Fun Run " + frStr + (distanceMode ? run.getDistanceUnitLabel(R.id.FrIntensityUnit) : run.getTimeUnitLabel(R.id.FrIntensityUnit)),
						1,
						distanceMode ? PlanStageMode.DISTANCE : PlanStageMode.TIME,
						frLength,
						frDistance,
						0L,
						0,
						true,
						runPriority,
						restPriority);

				plan.setIntensityUnit(((Spinner) run.findViewById(R.id.FrIntensityUnit)).getSelectedItem().toString());
				plan.setIntensityValue(frStr);

                CustomRun.access$3100(run, "customFunRun", plan);
			}

            // Runs after either branch, and is skipped whenever parsing throws.
            CustomRun.access$2800(run, plan);
		}
		catch (Exception e) {
			// Any failure shows this message, including non-numeric input, not just empty fields.
			AlertDialog.Builder dialog = new AlertDialog.Builder(run).setTitle("Invalid plan").setMessage("Please complete all of the fields");
			dialog.setPositiveButton("Ok", new DismissDialogListener(this));
			dialog.create().show();
		}
	}
}
