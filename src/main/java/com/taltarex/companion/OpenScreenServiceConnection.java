/*
 * Keeps the screen's runService reference in step with the binding to the run service. When a
 * newly bound service reports a started run, it opens the run screen.
 */
package com.taltarex.companion;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

class OpenScreenServiceConnection implements ServiceConnection {
	final OpenScreen screen;

	OpenScreenServiceConnection(OpenScreen openScreen) {
		this.screen = openScreen;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Cleared on disconnect so that code on the screen sees the service as gone.
		screen.runService=null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a RunServiceBinder, or the cast throws ClassCastException.
        RunServiceBinder binder=(RunServiceBinder) service;
        screen.runService=binder.getService();
        if (screen.runService.getStatus()==RunServiceStatus.STARTED) {
        		Intent intent = new Intent(screen, RunScreen.class);
                screen.startActivity(intent);
        }
	}
}
