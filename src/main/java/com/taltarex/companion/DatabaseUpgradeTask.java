/*
 * Performs the database upgrade off the UI thread, then drives the rest of startup on it. The
 * background step opens a writable session with an upgrade callback that can raise a blocking
 * progress dialog. It also rebuilds run completions once, guarded by the upgradedRuns preference.
 * The UI step registers sync, dismisses progress and sets up billing, then runs the sign-in, GPS
 * and power-save checks in order.
 */
package com.taltarex.companion;

import android.os.AsyncTask;

import com.taltarex.util.RemoteLogger;

class DatabaseUpgradeTask extends AsyncTask<Integer, Integer, Integer> {
	final OpenScreen screen;
	private boolean progressShown = false;

	DatabaseUpgradeTask(OpenScreen screen) {
		this.screen = screen;
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		return upgradeDatabase(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		onUpgradeDone(result);
	}

	void showProgressDialog() {
		// Both the upgrade callback and the first-run rebuild call this, so the flag limits them
		// to one dialog.
		if (progressShown) {
			return;
		}
		progressShown = true;
		//Show the progress dialog on the UI thread and wait until it is up
		UpgradeProgressRunnable cmd = new UpgradeProgressRunnable(this);
		// Holding cmd's lock before posting means the runnable's notify cannot fire before wait
		// starts. Wait gives up the lock so the UI thread can take it.
		synchronized (cmd) {
		    screen.runOnUiThread(cmd);

			try {
			    cmd.wait();
			} catch (InterruptedException ex) {
			    Thread.currentThread().interrupt();
			}

		}
	}

	protected Integer upgradeDatabase(Integer...ignoreProgress) {

        RunDatabase rundb=new RunDatabase(screen.getApplicationContext(), new UpgradeTaskCallback(this));
    	rundb.openWritableSession().close();

        if (!screen.getPrefBoolean("upgradedRuns", false)) {
            showProgressDialog();
        	rundb=new RunDatabase(screen);
        	rundb.updateAllCompletions();
        	// The flag is written only after the rebuild returns, so a rebuild that throws runs
        	// again on the next launch.
        	screen.getPrefs().edit().putBoolean("upgradedRuns", true).commit();
        }
        
        return null;
	}

	protected void onUpgradeDone(Integer result) {
		RemoteLogger.log("INIT", "Done DB upgrade task");
		
		screen.syncHelper.ensureRegistration();
        
        RemoteLogger.log("INIT", "Done setup sync");
        
        screen.dismissProgress();
        
        screen.setupBilling();
       
        RunDatabase rundb=new RunDatabase(screen);
        // The free plan is marked available, with the token FREE, each time this step runs.
        rundb.updatePurchase("com.taltarex.companion.freelink", 
        		PlanPurchaseState.AVAILABLE,
        		0,
        		"FREE");
        
        RemoteLogger.log("INIT", "Done checkBilling");
        
        screen.initSpinners();
        
        if (screen.dataUri != null) {
            screen.handleLink(screen.dataUri);
        }
        
        // Each check runs only if the one before returned true, and showStartup needs all three to
        // pass.
        boolean permitted = screen.checkSignIn();
        if (permitted) {
            permitted = screen.checkGpsPermission();
        }	 
	        
        if (permitted) {
        	permitted=screen.checkPowerSave();
        }
        
        if (permitted) {
             screen.showStartup();
        }
	}
}
