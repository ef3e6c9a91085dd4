/*
 * Shows a non-cancellable "Upgrading Database" progress dialog on the UI thread, then wakes the
 * task thread that waits on this object.
 */
package com.taltarex.companion;

import android.app.ProgressDialog;

class UpgradeProgressRunnable implements Runnable {
	final DatabaseUpgradeTask task;

	UpgradeProgressRunnable(DatabaseUpgradeTask databaseUpgradeTask) {
		this.task = databaseUpgradeTask;
	}

	@Override
	public void run() {
	    synchronized(this) {
    		// notify runs even when the screen is inactive and no dialog is shown, so the waiting
    		// thread is always released.
    		if (task.screen.active) {
	            task.screen.progressDialog=new ProgressDialog(task.screen);
	            task.screen.progressDialog.setCancelable(false);
	            task.screen.progressDialog.setMessage("Upgrading Database");
	            task.screen.progressDialog.show();
    		}
            
            notify();
	    }
	}
}
