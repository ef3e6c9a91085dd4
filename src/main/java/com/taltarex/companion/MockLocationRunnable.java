/*
 * Generates fake GPS fixes on its own thread, about one per second and without end. Each fix moves
 * north from the one before, and each is posted to the run service's handler as a
 * MockLocationUpdateRunnable.
 */
package com.taltarex.companion;

import android.location.Location;

class MockLocationRunnable implements Runnable {
    Location lastLocation;
    final RunService service;

    MockLocationRunnable(RunService service) {
        this.service = service;
    }

    @Override
    public void run() {
        while (true) {
            // The first fix starts at latitude 53, longitude -1, altitude 0; later fixes only
            // change latitude and time.
            if (lastLocation == null) {
                lastLocation = new Location("gps");
                lastLocation.setAltitude(0);
                lastLocation.setLatitude(53);
                lastLocation.setLongitude(-1);
            }
            // Each fix is a new copy, so the object already posted to the handler is never
            // modified afterwards.
            Location loc = new Location(lastLocation);
            loc.setTime(System.currentTimeMillis());

            double step = 0.00003;
            if (service.currentStage != null && service.currentStage.getStageType() == PlanStageType.WALK) {
                step = 0.000011;
            }
            // Jitter of ±0.00001 degrees gives running steps from 0.00002 to 0.00004 degrees,
            // about 2.2 to 4.4 m per second at roughly 111 km per degree; walking steps fall from
            // 0.000001 to 0.000021.
            step += Math.random() * 0.00002 - 0.00001;

            loc.setLatitude(lastLocation.getLatitude() + step * 1);

            lastLocation = loc;
            // Without a location manager the position still advances but the fix isn't delivered.
            if (service.locationManager != null) {
                service.handler.post(new MockLocationUpdateRunnable(this, loc));
            }
            try {
                // Interrupts are swallowed, so the loop does not exit when the thread is
                // interrupted.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }
}
