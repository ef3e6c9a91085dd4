/*
 * Forwards each spinner selection to the plan screen, passing the mode at the chosen position in
 * the shared privacy adapter together with the spinner's current selected item. Clearing the
 * selection does nothing.
 */
package com.taltarex.companion;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

final class PrivacyModeSpinnerListener implements AdapterView.OnItemSelectedListener {

	final PlanHistory history;
	final Spinner spin;

	PrivacyModeSpinnerListener(PlanHistory planHistory, Spinner spinner) {
		this.history = planHistory;
		this.spin = spinner;
	}

	public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
		PrivacyMode itemSelected = (PrivacyMode) PlanHistory.privacyAdapter.getItem(position);
		PrivacyMode itemExisting = (PrivacyMode) this.spin.getSelectedItem();

		this.history.setupPrivacySpinner(this.spin, itemSelected, itemExisting);

	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
