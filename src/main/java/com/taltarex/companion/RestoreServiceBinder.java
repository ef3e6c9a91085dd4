/*
 * Binder that gives bound clients the RestoreService it was created with, through its service
 * field.
 */
package com.taltarex.companion;

import android.os.Binder;

public class RestoreServiceBinder extends Binder {
    final RestoreService service;

    public RestoreServiceBinder(RestoreService service) {
        this.service = service;
    }
}
