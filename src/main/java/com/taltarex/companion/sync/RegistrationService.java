/*
 * Background service that gets a GCM token through InstanceID, prefixes it with "GCM-" and starts
 * authorization of the default account. When authorization succeeds, the RegisterCallback and
 * RegisterTask chain calls C2DMReceiver.registerDevice with the authorized client.
 * sendRegistration posts the device info, carrying the token, to the sync server as JSON and then
 * saves the C2DM version.
 */
package com.taltarex.companion.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.GsonBuilder;
import com.taltarex.companion.server.AuthorizedRequestHelper;
import com.taltarex.companion.server.DeviceInfo;
import com.taltarex.companion.server.ServerAuthenticator;
import com.taltarex.util.Logger;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

	public class RegistrationService extends IntentService {	
		public RegistrationService() {
			super("RegistrationService");
		}
	
		@Override
		protected void onHandleIntent(Intent intent) {
			InstanceID instanceID = InstanceID.getInstance(this);
			try {
				String regid = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
				// The prefix stays in the value passed on, so a token "abc" travels as "GCM-abc".
				regid = "GCM-" + regid;
				
				onRegistrationId(regid);
			} catch (IOException e) {
				// If getting the token fails, the stack trace is printed and no registration is
				// attempted.
				e.printStackTrace();
			}
		}
	
		public void onRegistrationId(String registration) {
			// A null registration skips authorization entirely.
			if (registration != null) {
				new SyncHelper(this).getAuthPrefs();
				// The authorized client reaches RegisterCallback.onSuccess, which hands it to a
				// background RegisterTask.
				ServerAuthenticator auth = new ServerAuthenticator(this, new RegisterCallback(new C2DMReceiver(), this, registration));
				auth.authorizeDefaultAccount();
			}
		}
		
		final void sendRegistration(String registration, DefaultHttpClient client) {
			try {
				SyncHelper helper = new SyncHelper(this);
				
				HttpPost post = new HttpPost("https://companion-sync.example/Sync?op=SET_DEVREG");
				
				DeviceInfo deviceInfo = helper.buildDeviceInfo();
				// The token replaces the registration field of the newly built device info before
				// serialization.
				deviceInfo.registration = registration;
					
				// Gson version 1 leaves out fields marked @Since with a higher version; dates are
				// written with milliseconds and a zone offset.
				String json = new GsonBuilder().setVersion(1).setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().toJson(deviceInfo);
				Logger.log("C2DM", json);
	
				// getBytes with no argument encodes using the platform default charset.
				post.setEntity(new ByteArrayEntity(json.getBytes()));
				AuthorizedRequestHelper.executeAuthorized(client, post, this, helper.getAuthAccount());			
	
				// Reached only if executeAuthorized does not throw, so the version is saved only
				// after the request completes.
				helper.saveC2dmVersion();
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * IntentService runs onHandleIntent on its own worker thread and stops itself once the
		 * intent is handled.
		 */
		public static void startRegistration(Context context) {
			Intent serviceIntent = new Intent(context, RegistrationService.class);
    		context.startService(serviceIntent);		
		}
	}
