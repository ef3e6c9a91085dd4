/*
 * Receives callbacks from the run service and applies them to the run screen. Status goes to
 * handleStatus, and a free stage shows Finish and hides Skip. GPS status updates the GPS dialog
 * with a satellite count, a received location dismisses that dialog, and a speech failure shows an
 * alert.
 */
package com.taltarex.companion;

import android.app.AlertDialog;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.view.View;

import java.util.Iterator;

class RunScreenServiceCallbacks implements RunServiceCallbacks {
    final RunScreen screen;

    RunScreenServiceCallbacks(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void setStatus(RunServiceStatus status) {
        screen.handleStatus(status);
    }

    @Override
    public void onFreeStage() {
        screen.finishButton.setVisibility(View.VISIBLE);
        screen.skipButton.setVisibility(View.GONE);
    }

    @Override
    public void onGpsStatus(LocationManager  locationManager) {
        // Only satellites with ephemeris are counted. If 7 satellites are visible and 4 have
        // ephemeris, the message says "Found 4 satellites".
        int n = 0;
        // Passing null makes the framework allocate a new GpsStatus.
        GpsStatus status = locationManager.getGpsStatus(null);

        Iterable<GpsSatellite> sats = status.getSatellites();
        Iterator<GpsSatellite> satI = sats.iterator();
        while (satI.hasNext()) {
            GpsSatellite s = satI.next();
            if (s.hasEphemeris()) n += 1;
        }

        // The count is computed even when no GPS dialog is showing, but the message is only
        // updated when there is one.
        if (screen.gpsDialog != null) {
            String message = screen.gpsMessage + "\n\nFound " + n + " satellites. \n(it can  up to 15 minutes to get a GPS position)";
            screen.gpsDialog.setMessage(message);
        }
    }

    @Override
    public void onLocationReceived() {
        // A location arriving with a fix removes the GPS wait dialog.
        screen.dismissGpsDialog("Killing dialog from clearGps");
    }

    @Override
    public void onSpeechUnavailable() {
        // The Ok button dismisses the alert through TtsErrorDismissListener.
        new AlertDialog.Builder(screen).setMessage("Spoken announcements could not be enabled. Please check your Text-to-speech settings, and try restarting your phone").setPositiveButton("Ok", new TtsErrorDismissListener(this)).create().show();
    }
}
