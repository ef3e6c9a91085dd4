/*
 * Registers the device's Firebase token with the sync server. refreshToken reads the token and,
 * when there is one, authorizes the current account. TokenRegistrationCallback then runs
 * TokenRegistrationTask, which calls registerWithServer on a background thread. That posts the
 * device info with the token to the SET_DEVREG operation and records the app version.
 */
package com.taltarex.companion.sync;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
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

public class DeviceRegistrar {
    public static void refreshToken(Context context) {
        // Get updated InstanceID token.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token goes to the server with an FCM- prefix. When the token is null, only the log
        // shows FCM-null and nothing is registered.
        String refreshedToken = "FCM-" + token;
        Log.d("FCM", "Refreshed token: " + refreshedToken);
        if (token != null) {
            final SyncHelper helper = new SyncHelper(context);
            helper.getAuthPrefs();
            final AuthHelper authHelper = new AuthHelper(context, new TokenRegistrationCallback(refreshedToken, context));
            authHelper.authorizeCurrent();
        }
    }

    final static void registerWithServer(String registration, DefaultHttpClient client, Context context) {
        try {
            final SyncHelper helper = new SyncHelper(context);
            final HttpPost request = new HttpPost(ServerConfig.url("https://sync-server.example/Sync?op=SET_DEVREG"));
            final DeviceInfo info = helper.buildDeviceInfo();
            info.registration = registration;

            final Gson gson = new GsonBuilder().setVersion(1.0)
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
            String json = gson.toJson(info);
            RemoteLogger.log("C2DM", json);
            request.setEntity(new ByteArrayEntity(json.getBytes()));

            // Saving the version code makes isC2dmRegistered true until the app's version code
            // changes, so ensureRegistration stops calling refreshRegistration.
            AuthHttp.executeAuthorized(client, request, context, helper.getCurrentAccount());
            helper.saveC2dmVersion();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as refreshToken; SyncHelper.ensureRegistration calls it.
     */
    public static void refreshRegistration(Context context) {
        DeviceRegistrar.refreshToken(context);
    }
}
