// Stand-in for the wearable data layer's WearableListenerService (outside SDK, not available here): the watch's side: a plain Service that, while it exists, hears every message the phone sends (see Wearable); started for a message, it takes that message from the start intent.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        Wearable.SERVICES.add(this);
    }

    @Override
    public void onDestroy() {
        Wearable.SERVICES.remove(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Wearable.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && intent.hasExtra(Wearable.EXTRA_PATH)) {
            onMessageReceived(Wearable.event(intent.getStringExtra(Wearable.EXTRA_PATH),
                    intent.getByteArrayExtra(Wearable.EXTRA_DATA)));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
