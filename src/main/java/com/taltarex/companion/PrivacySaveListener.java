/*
 * Save handler for the privacy dialog. It copies both spinner selections onto the PlanHistory's
 * plan, stamps its highwater with the current time, writes it to the database and triggers a sync
 * before closing.
 */
package com.taltarex.companion;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import com.taltarex.util.RemoteLogger;

import java.util.Date;

class PrivacySaveListener implements View.OnClickListener {
	final Dialog dialog;
	final Spinner planPrivacySpinner, mapPrivacySpinner;
	final PlanHistory history;

	PrivacySaveListener(PlanHistory history, Spinner planPrivacySpinner, Spinner mapPrivacySpinner, Dialog dialog) {
		this.history = history;
		this.planPrivacySpinner = planPrivacySpinner;
		this.mapPrivacySpinner = mapPrivacySpinner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		RemoteLogger.log("SYNC", "Plan privacy: " + planPrivacySpinner.getSelectedItem());
		RemoteLogger.log("SYNC", "Map privacy: " + mapPrivacySpinner.getSelectedItem());
		// The spinners must hold PrivacyMode items; otherwise these casts throw
		// ClassCastException.
		history.plan.setPlanPrivacy((PrivacyMode) (planPrivacySpinner.getSelectedItem()));
		history.plan.setMapPrivacy((PrivacyMode) mapPrivacySpinner.getSelectedItem());
		// Set before updateCompletion, so the stored row carries the new timestamp.
		history.plan.setHighwater(new Date().getTime());
		RunDatabase db = new RunDatabase(history);
		db.updateCompletion(history.plan);
		history.triggerSync();
		dialog.dismiss();
	}
}
