/*
 * Dialog button handler that only dismisses the dialog; PlanSaveListener2 attaches it to the Ok
 * button of its invalid-plan alert.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final PlanSaveListener2 owner;

    DismissDialogListener(PlanSaveListener2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
