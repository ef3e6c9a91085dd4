package com.taltarex.companion;

import android.content.Intent;
import android.view.View;

/**
 * Opens the purchase screen from the custom run editor.
 */
class PurchaseClickListener implements View.OnClickListener {
	final CustomRun run;

	PurchaseClickListener(CustomRun run) {
		this.run = run;
	}

	@Override
	public void onClick(View v) {
		run.startActivity(new Intent(run, Purchase.class));
	}
}
