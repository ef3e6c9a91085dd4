/*
 * Starts a sync for the user named in the data payload of each push message.
 */
package com.taltarex.companion.sync;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taltarex.util.RemoteLogger;

import java.util.Map;

public class MyGcmListenerService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		remoteMessage.getFrom();
		Map data = remoteMessage.getData();
		String user = (String) data.get("user");
		RemoteLogger.log("GCM", "Got message, triggering sync: " + user);
		final SyncHelper helper = new SyncHelper(this);
		// A payload without a user leaves user null, and startSync then returns without doing
		// anything.
		helper.startSync(user);
	}

}
