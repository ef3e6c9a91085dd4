/*
 * Delivers one mock fix to the run service on the handler's thread, tagged "MOCK", with the same
 * false flag the other location paths pass.
 */
package com.taltarex.companion;

import android.location.Location;

class MockLocationUpdateRunnable implements Runnable {
    final MockLocationRunnable owner;
    final Location location;

    MockLocationUpdateRunnable(MockLocationRunnable owner, Location location) {
        this.owner = owner;
        this.location = location;
    }

    @Override
    public void run() {
        owner.service.onLocationUpdate(location, false, "MOCK");
    }
}
