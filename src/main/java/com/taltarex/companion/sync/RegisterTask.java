/*
 * Runs device registration off the main thread. The task takes the receiver, context and
 * registration from its RegisterCallback and passes them, together with the authorized client, to
 * registerDevice.
 */
package com.taltarex.companion.sync;

import android.os.AsyncTask;

import org.apache.http.impl.client.DefaultHttpClient;

	class RegisterTask extends AsyncTask<Boolean, Void, Boolean> {
		final RegisterCallback callback;
		final DefaultHttpClient client;
		
		RegisterTask(RegisterCallback callback, DefaultHttpClient client) {
			this.callback = callback;
			this.client = client;
		}
		
		protected Boolean doInBackground(Boolean... force) {
			return registerDevice(force); 
		}


        /**
         * Returns true whenever registerDevice returns normally; an exception from it propagates
         * out of doInBackground.
         */
        protected Boolean registerDevice(Boolean... force) {			
        	callback.receiver.registerDevice(callback.context, callback.registration, client);
        	return true;
        }
	}
