/*
 * Turns the custom-run form into a CustomPlanDef, saves it under a key chosen by the clicked
 * button, and starts a run with it. Interval plans are read from the R.id.i* fields and fun-run
 * plans from the R.id.f* fields. Each numeric text is parsed and scaled by the multiplier
 * CustomRun gives for the unit selected in the matching spinner. Any exception along the way ends
 * in an alert.
 */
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
     * Handles both save buttons; any other view reaches startCustomRun with plan still null.
     */
    @Override
	public void onClick(View v) {

		try {
			CustomPlanDef plan = null;

			// In this class, deleteButton is the button that saves the interval plan, under the
			// key customIntervals.
			if (v == run.deleteButton) {
				// Save PF plan definition
				boolean distanceMode = run.intervalDistanceRadio.isChecked();
				int stages = Integer.parseInt(((EditText) run.findViewById(R.id.iRep)).getText().toString());
				int warmUp = Integer.parseInt(((EditText) run.findViewById(R.id.iWarm)).getText().toString());
				int coolDown = Integer.parseInt(((EditText) run.findViewById(R.id.iCool)).getText().toString());

				String intensityStr = ((EditText) run.findViewById(R.id.iRun)).getText().toString();
				String recoveryStr = ((EditText) run.findViewById(R.id.iWalk)).getText().toString();

				String nameStr = "Intervals " + stages + " x (";

				long intensityLength = 0L;
				long recoveryLength = 0L;

				float intensityDistance = 0;
				float recoveryDistance = 0;

				// Only the pair for the chosen mode is filled; the other pair stays zero. For 4
				// stages, intensity 400 and recovery 200, the name is 'Intervals 4 x (400' plus
				// the run suffix, then ', 200' plus the walk suffix, then ')'.
				if (distanceMode) {
					intensityDistance =
							Float.parseFloat(intensityStr) * run.getDistanceUnitMultiplier(R.id.iRunUnit);
					recoveryDistance =
							Float.parseFloat(recoveryStr) * run.getDistanceUnitMultiplier(R.id.iWalkUnit);
                    nameStr +=
							intensityStr + run.getDistanceUnitSuffix(R.id.iRunUnit) + ", ";
                    nameStr +=
							recoveryStr + run.getDistanceUnitSuffix(R.id.iWalkUnit) + ")";
				} else {
					// The cast truncates the product; with a multiplier of 1000, an entry of 2.5
					// gives 2500.
					intensityLength =
							(long)(Float.parseFloat(intensityStr) * run.getTimeUnitMultiplier(R.id.iRunUnit));
					recoveryLength =
							(long)(Float.parseFloat(recoveryStr) * run.getTimeUnitMultiplier(R.id.iWalkUnit));
                    nameStr +=
							intensityStr + run.getTimeUnitSuffix(R.id.iRunUnit) + ", ";
                    nameStr +=
							recoveryStr + run.getTimeUnitSuffix(R.id.iWalkUnit) + ")";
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
						warmUp,
						coolDown);

				plan.setRunUnit(((Spinner) run.findViewById(R.id.iRunUnit)).getSelectedItem().toString());
				plan.setWalkUnit(((Spinner) run.findViewById(R.id.iWalkUnit)).getSelectedItem().toString());
				plan.setRunRaw(intensityStr);
				plan.setWalkRaw(recoveryStr);

                run.savePlan("customIntervals", plan);
			}
			else if (v == run.saveButton) {
				// Save FR plan definition
				boolean distanceMode = run.funRunDistanceRadio.isChecked();
				int warmUp = Integer.parseInt(((EditText) run.findViewById(R.id.fWarm)).getText().toString());
				int coolDown = Integer.parseInt(((EditText) run.findViewById(R.id.fCool)).getText().toString());

				String frStr = ((EditText) run.findViewById(R.id.fRun)).getText().toString();

				long frLength = 0L;
				float frDistance = 0;

				if (distanceMode) {
					frDistance =
							Float.parseFloat(frStr) * run.getDistanceUnitMultiplier(R.id.fRunUnit);
				} else {
					// Long.parseLong accepts whole numbers only, so a time such as 2.5 throws here
					// and shows the alert, while the interval form accepts fractions.
					frLength =
							Long.parseLong(frStr) * run.getTimeUnitMultiplier(R.id.fRunUnit);
				}

				// A fun run is one stage with zero recovery time and distance, and it passes true
				// for the flag that interval plans set to false.
				plan = new CustomPlanDef(
						"Fun Run " + frStr + (distanceMode ? run.getDistanceUnitSuffix(R.id.fRunUnit) : run.getTimeUnitSuffix(R.id.fRunUnit)),
						1,
						distanceMode ? PlanStageMode.DISTANCE : PlanStageMode.TIME,
						frLength,
						frDistance,
						0L,
						0,
						true,
						warmUp,
						coolDown);

				plan.setRunUnit(((Spinner) run.findViewById(R.id.fRunUnit)).getSelectedItem().toString());
				plan.setRunRaw(frStr);

                run.savePlan("customFunRun", plan);
			}

            // This runs after savePlan, so an exception thrown here leaves the plan saved and
            // still shows the alert.
            run.startCustomRun(plan);
		}
		catch (Exception e) {
			// Reached on any exception, for example a NumberFormatException from an empty or
			// non-numeric field.
			AlertDialog.Builder dialog = new AlertDialog.Builder(run).setTitle("Invalid plan").setMessage("Please complete all of the fields");
			dialog.setPositiveButton("Ok", new DismissDialogListener(this));
			dialog.create().show();
		}
	}
}
