// Stand-in for the wearable data layer's WearableListenerService (outside SDK, not available here): a plain Service that, while it exists, hears every message sent in this process; started for a message, it takes that message from the start intent.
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
            onMessageReceived(Wearable.event(intent.getStringExtra(Wearable.EXTRA_SOURCE),
                    intent.getStringExtra(Wearable.EXTRA_PATH), intent.getByteArrayExtra(Wearable.EXTRA_DATA),
                    intent.getIntExtra(Wearable.EXTRA_REQUEST, 0)));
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
