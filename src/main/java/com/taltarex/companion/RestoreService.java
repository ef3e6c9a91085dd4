/*
 * Bound service that returns one shared binder and creates a single-thread executor on the first
 * bind; START_STICKY asks the system to recreate it after it is killed.
 */
package com.taltarex.companion;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RestoreService extends Service{

	private Executor executor;
	private final RestoreServiceBinder binder = new RestoreServiceBinder(this);

	@Override
	public IBinder onBind(Intent intent) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		return binder;
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
	  return START_STICKY;
	}
}
