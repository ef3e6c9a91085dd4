package com.taltarex.companion;

import android.location.LocationManager;

/**
 * Status, GPS, free-stage and speech events, grouped so one object can implement them all.
 */
public interface RunServiceCallbacks {
	void setStatus(RunServiceStatus status);
	void onLocationReceived();
	void onFreeStage();
	void onSpeechUnavailable();
	void onGpsStatus(LocationManager locationManager);

}
