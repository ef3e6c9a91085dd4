/*
 * Handles push-service broadcasts: registration results and incoming messages. A new registration
 * id goes to the sync server only after AuthHelper authorizes the current account. Its
 * RegistrationCallback then starts a RegistrationTask, which calls registerDevice off the main
 * thread. Incoming messages and the app's own RESYNC broadcast both start a sync for the user
 * named in the intent.
 */
package com.taltarex.companion.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltarex.companion.server.AuthHelper;
import com.taltarex.companion.server.AuthHttp;
import com.taltarex.companion.server.DeviceInfo;
import com.taltarex.companion.server.ServerConfig;
import com.taltarex.util.RemoteLogger;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class C2DMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RemoteLogger.log("RUN", intent.getAction());
        String action = intent.getAction();

        // RECEIVE and the RESYNC action take the same path; any other action is ignored.
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        }
        else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleSyncMessage(context, intent);
        }
        else if (action.equals("com.taltarex.companion.RESYNC")) {
            handleSyncMessage(context, intent);
        }
    }

    public void handleSyncMessage(Context context, Intent intent) {
        // Without extras there is no user to sync. A missing user extra also ends as a no-op,
        // because startSync returns on a null account.
        if (intent.getExtras() == null) {
            return;
        }

        final String user = intent.getExtras().getString("user");
        RemoteLogger.log("C2DM", "Got message, triggering sync: " + user);
	    final SyncHelper helper = new SyncHelper(context);
        helper.startSync(user);
    }

    /**
     * Initiate a registration server process.
     * @param context
     * @param intent
     */
    public void handleRegistration(Context context, Intent intent) {
        String registration = intent.getStringExtra("registration_id");
        if (intent.getStringExtra("error") != null) {
	        // On an error the receiver only posts a NoOpRunnable one second later on this thread's
	        // looper, and nothing else happens.
	        new Handler().postDelayed(new NoOpRunnable(this), 1000);
        } else if (intent.getStringExtra("unregistered") != null) {
            // unregistration done, new messages from the authorized sender will be rejected
        } else if (registration != null) {
            // Send the registration ID to the server that is sending the messages.
	        final SyncHelper helper = new SyncHelper(context);
	        helper.getAuthPrefs();
	        final AuthHelper authHelper = new AuthHelper(context, new RegistrationCallback(this, context, registration));
	        authHelper.authorizeCurrent();
        }
    }

	final void registerDevice(Context context, String registration, DefaultHttpClient client) {
		try {
			final SyncHelper helper = new SyncHelper(context);
			final HttpPost request = new HttpPost(ServerConfig.url("https://sync-server.example/Sync?op=SET_DEVREG"));
			final DeviceInfo info = helper.buildDeviceInfo();
			info.registration = registration;

			// setVersion(1.0) leaves out any fields marked @Since with a higher version, and the
			// date format fixes how Date fields are written.
			final Gson gson = new GsonBuilder().setVersion(1.0)
					.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
			String json = gson.toJson(info);
			RemoteLogger.log("C2DM", json);
			// getBytes() uses the platform default charset.
			request.setEntity(new ByteArrayEntity(json.getBytes()));

			// A 401 here clears the account's stored run credentials inside AuthHttp. The version
			// is saved for any reply that arrives, whatever its status, and is skipped when an
			// IOException ends the call.
			AuthHttp.executeAuthorized(client, request, context, helper.getCurrentAccount());
			helper.saveC2dmVersion();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
