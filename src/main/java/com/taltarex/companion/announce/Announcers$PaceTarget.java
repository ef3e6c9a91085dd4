/*
 * Says how far the runner is behind or ahead of the distance a stored target pace would give, and
 * offers a dialog to edit that pace. appendStatus compares the stage's accumulated distance with
 * the distance expected from its accumulated time, and speaks the gap in yards or metres. init
 * seeds a time picker from the same preference and hands the picker and the preferences to
 * PaceTargetClickListener for the Ok button. Because isAvailable returns true, the row's settings
 * button is shown.
 */
package com.taltarex.companion.announce;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

import com.taltarex.companion.PlanStage;
import com.taltarex.companion.PlanStageType;
import com.taltarex.companion.Unit;
import com.taltarex.util.RemoteLogger;

public class Announcers$PaceTarget extends BaseAnnouncer {
	public Announcers$PaceTarget(final Announcers announcers) {
		super("Pace Target", "How far are you behind/ahead of your pace target");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {

		if (!announcers.announcing) {
			return;
		}

		// no point reporting this for warmup/walk
		if (announcers.state.getCurrentStage().getStageType() == PlanStageType.WARM_UP
				|| announcers.state.getCurrentStage().getStageType() == PlanStageType.WALK) {
			return;
		}

		// Goes on only when exactly one of "cool-down stage" and nextInterval holds. A run stage
		// reports on the call with nextInterval true; in a cool-down, the previous stage reports
		// on the call with nextInterval false.
		if (!(announcers.state.getCurrentStage().getStageType() == PlanStageType.COOL_DOWN ^ nextInterval)) {
			return;
		}

		if (nextInterval) {
			msg.append("You are ");
		} else {
			msg.append("You were ");
		}

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(announcers.context);
        // This is read without unit conversion, unlike in init; 10 is used when nothing is stored.
        float pace = prefs.getFloat("alarmPace", 10f);
		
		final PlanStage toUse = nextInterval ? announcers.state.getCurrentStage() : announcers.state.getPreviousStage();

        final long timeTaken = toUse.getCompletion().getAccumTime();
		// metres expected at the target pace (stored as min/mile)
		final float expectedDistance = timeTaken / pace / 37.29f;
        final float actualDistance = toUse.getCompletion().getAccumDistance();

		RemoteLogger.log("DIST", "time = " + timeTaken);
		RemoteLogger.log("DIST", "expected = " + expectedDistance);
		RemoteLogger.log("DIST", "actual = " + actualDistance);
		announcers.appendShortDistance(msg, Math.abs(expectedDistance - actualDistance));

        if (expectedDistance > actualDistance) {
			msg.append(" behind. ");
		} else {
			msg.append(" ahead. ");
		}
	}

	@Override
	public void init(final Context context) {
        AlertDialog.Builder popDialog = new AlertDialog.Builder(context);
		final TimePicker tp = new TimePicker(context);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float pace = prefs.getFloat("alarmPace", 10f);
		// The stored value is per mile, and dividing by 1.609 shows it per km: 10 becomes 6.215,
		// shown as 6:12.
		if (announcers.unit != Unit.IMPERIAL) {
			pace /= 1.609f;
		}

		tp.setIs24HourView(true);
		// The picker's hour field holds whole minutes and its minute field holds the truncated
		// seconds.
		final int hours = (int) Math.floor(pace);
		tp.setCurrentHour(hours);
		tp.setCurrentMinute((int) ((pace - hours) * 60));
		popDialog.setView(tp);
		popDialog.setPositiveButton("Ok", new PaceTargetClickListener(
				this, tp, prefs));

		popDialog.setTitle(("Pace " + (announcers.unit == Unit.IMPERIAL ? "(min/mile)"
						: "(min/km)")));
		popDialog.create().show();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
}
