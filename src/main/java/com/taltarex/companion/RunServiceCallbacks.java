package com.taltarex.companion;

import android.location.LocationManager;

/**
 * Run control, status updates and location binding, grouped so one object can implement them all.
 */
public interface RunServiceCallbacks {
	void setStatus(RunServiceStatus status);
	void start();
	void stop();
	void pause();
	void bindLocation(LocationManager locationService);

}
