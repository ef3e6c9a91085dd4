/*
 * Binder handed to local clients so they can reach the RunService instance through getService.
 */
package com.taltarex.companion;

import android.os.Binder;

public class RunServiceBinder extends Binder {
    final RunService service;

    public RunServiceBinder(RunService service) {
        this.service = service;
    }

    RunService getService() {
        return service;
    }
}
