/*
 * Receives messages from the phone and turns them into a notification or into broadcasts for the
 * stats screen. A "/completed" message ends the run: it broadcasts "completed", clears the app's
 * notification-active flag and cancels all notifications. Any other message posts the run
 * notification if the flag is clear; otherwise it forwards the payload to RunStatsActivity as a
 * BCAST broadcast. When the user dismisses the notification, its delete intent reaches
 * ResponseBroadcastReceiver, which clears the flag so the next message reposts the notification.
 */
package com.taltarex.companion;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Listens to Messages from connected nodes.
 */
public class DataLayerListenerService extends WearableListenerService {


    private static final String TAG = "DataLayerSample";

    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays true until this service instance posts its first notification; every later post passes
     * no vibration pattern.
     */
    private boolean vibfirst = true;

    /**
     * These are the request codes for the PendingIntents and the notification id. Giving each
     * PendingIntent its own code keeps the pause, skip, delete and stats intents from being merged
     * into one.
     */
    private int RUN_NOTIFICATION = 101;
    private int ACTION_PAUSE = 102;
    private int ACTION_SKIP = 103;
    private int ACTION_DELETE = 104;
    private  int ACTION_STATS = 105;

    private ResponseBroadcastReceiver receiver;

    @Override
    public void onCreate() {
        Log.i(TAG, "Created service");
        super.onCreate();

        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        mGoogleApiClient.connect();

        receiver = new ResponseBroadcastReceiver();
        // The receiver is registered at runtime because the delete intent built below names no
        // component, so only a receiver listening for this action catches it.
        registerReceiver(receiver, new IntentFilter("com.taltarex.companion.DELETE"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGoogleApiClient.disconnect();

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.i(TAG, "Message received");

        Log.i(TAG, messageEvent.getPath());
        // The payload is treated as text throughout; it is the "|"-separated stats line that
        // RunStatsActivity splits.
        Log.i(TAG, new String(messageEvent.getData()));

        TaltaRex app = ((TaltaRex)getApplication());

        if (messageEvent.getPath().equals("/completed")) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.taltarex.companion.BCAST");
            broadcastIntent.putExtra("data", new String("completed"));
            sendBroadcast(broadcastIntent);
            app.setNotificationActive(false);
            NotificationManagerCompat.from(this).cancelAll();
            return;
        }
        else {
            final NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (!app.isNotificationActive()) {
                Intent notificationIntent = new Intent(this, RunStatsActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The payload travels on the content intent so the stats screen has data as soon
                // as it opens. FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent
                // that has the same request code.
                notificationIntent.putExtra("data", new String(messageEvent.getData()));
                notificationIntent.putExtra("id", app.getNewID());
                PendingIntent contentIntent = PendingIntent.getActivity(this, ACTION_STATS, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent intentPause = new Intent("com.taltarex.companion.ACTION_PAUSE");
                intentPause.setClass(this, NotificationIntentReceiver.class);
                Intent intentSkip = new Intent("com.taltarex.companion.ACTION_SKIP");
                intentSkip.setClass(this, NotificationIntentReceiver.class);
                Intent intentDelete = new Intent("com.taltarex.companion.DELETE");

                PendingIntent pendingPause = PendingIntent.getBroadcast(this, ACTION_PAUSE, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent pendingSkip = PendingIntent.getBroadcast(this, ACTION_SKIP, intentSkip, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Action action =
                        new Notification.Action.Builder(android.R.drawable.ic_media_pause,
                                "Pause / Resume",pendingPause).build();
                Notification.Action action2 =
                        new Notification.Action.Builder(android.R.drawable.ic_media_next,
                                "Skip Interval",pendingSkip).build();
                Notification.Action action3 =
                        new Notification.Action.Builder(R.drawable.empty_icon,
                                "Show Stats",contentIntent).build();

                // The vibration pattern {0, 1000} means no delay and then one second of vibration,
                // and it is used only on the first notification. Content action 0 is the first
                // action added, "Show Stats", so tapping the card opens RunStatsActivity.
                Notification notification = new Notification.Builder(this)
                        .setContentTitle("Run in progress")
                        .setContentText("Tap for full detail")
                        .setDeleteIntent(PendingIntent.getBroadcast(this, ACTION_DELETE, intentDelete, PendingIntent.FLAG_UPDATE_CURRENT))
                        .setVibrate(vibfirst ? new long[]{0, 1000} : null)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.ic_small)
                        .setLocalOnly(true)
                        .extend(new Notification.WearableExtender()
                                .setContentAction(0)
                                .addAction(action3)
                                .addAction(action)
                                .addAction(action2)
                        )
                        .build();

                // Reusing RUN_NOTIFICATION makes a repost replace the existing notification
                // instead of adding a second one.
                NotificationManagerCompat.from(this).notify(RUN_NOTIFICATION, notification);

                vibfirst = false;
                app.setNotificationActive(true);
            } else {
                // While the notification is up, data goes straight to an open RunStatsActivity,
                // tagged with the value from getID. The first post used getNewID instead.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.taltarex.companion.BCAST");
                broadcastIntent.putExtra("data", new String(messageEvent.getData()));
                broadcastIntent.putExtra("id", app.getID());
                sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public void onPeerConnected(final Node peer) {
        Log.i(TAG, "Peer connected");
    }

    @Override
    public void onPeerDisconnected(final Node peer) {
        Log.i(TAG, "Peer disconnected");
    }

    private class ResponseBroadcastReceiver extends BroadcastReceiver {

        /**
         * Fires when the notification is dismissed. Clearing the flag makes the next non-completed
         * message post a fresh notification.
         */
        public void onReceive(Context context, Intent intent) {
            TaltaRex app = ((TaltaRex)getApplication());
            app.setNotificationActive(false);
        }
    }

}
