/*
 * Connects upgrade events to the upgrade task: a start shows its progress dialog, and a finish
 * does nothing.
 */
package com.taltarex.companion;

class UpgradeTaskCallback implements UpgradeListener {
	final DatabaseUpgradeTask task;

	UpgradeTaskCallback(DatabaseUpgradeTask databaseUpgradeTask) {
		this.task = databaseUpgradeTask;
	}

	@Override
	public void onUpgradeStarted() {
		task.showProgressDialog();
	}

	@Override
	public void onUpgradeFinished() {
		
	}
}
