/*
 * Sets the plan's privacy to ANYONEWITHLINK and closes the dialog before shareToFacebook runs, so
 * sharing sees the new setting.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

final class PrivacyConfirmListener implements DialogInterface.OnClickListener {
	final PlanHistory history;

	PrivacyConfirmListener(PlanHistory planHistory) {
		this.history = planHistory;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.history.plan.setPlanPrivacy(PrivacyMode.ANYONEWITHLINK);
		dialog.dismiss();

		this.history.shareToFacebook();

	}
}
