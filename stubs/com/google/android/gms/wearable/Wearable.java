// Stand-in for the wearable data layer's Wearable entry point (outside SDK, not available here): phone and watch
// share this process, so one node is always connected, and a message sent to it goes, on the main thread, to the
// other side only. The phone listens through MessageClient, the watch through WearableListenerService, and that
// tells the sides apart: a message sent on a client whose context is itself a MessageClient listener (the phone's
// RunService, on which RunTracker builds its client) comes from the phone and goes to every live
// WearableListenerService, and a listener service declared in the manifest (MESSAGE_RECEIVED) that is not running
// is started with it; a message sent on any other client comes from the watch and goes to every MessageClient
// listener.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class Wearable {
    public static final Object API = new Object();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();

    static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final String EXTRA_PATH = "wear.path";
    static final String EXTRA_DATA = "wear.data";

    static final Node CONNECTED_NODE = new Node() {
        public String getId() {
            return "connected-node";
        }
    };

    static final Set<MessageClient.OnMessageReceivedListener> LISTENERS = new CopyOnWriteArraySet<MessageClient.OnMessageReceivedListener>();
    static final Set<WearableListenerService> SERVICES = new CopyOnWriteArraySet<WearableListenerService>();
    private static final AtomicInteger requests = new AtomicInteger();

    private Wearable() {
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    static MessageEvent event(final String path, final byte[] data) {
        return new MessageEvent() {
            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data;
            }
        };
    }

    static int deliver(Context context, String nodeId, String path, byte[] data) {
        if (!CONNECTED_NODE.getId().equals(nodeId)) {
            return -1;
        }
        int requestId = requests.incrementAndGet();
        final MessageEvent event = event(path, data);
        Handler main = new Handler(Looper.getMainLooper());
        if (!(context instanceof MessageClient.OnMessageReceivedListener)) {
            for (final MessageClient.OnMessageReceivedListener listener : LISTENERS) {
                main.post(new Runnable() {
                    public void run() {
                        listener.onMessageReceived(event);
                    }
                });
            }
            return requestId;
        }
        Set<String> running = new HashSet<String>();
        for (final WearableListenerService service : SERVICES) {
            running.add(service.getClass().getName());
            main.post(new Runnable() {
                public void run() {
                    service.onMessageReceived(event);
                }
            });
        }
        Intent query = new Intent(ACTION_MESSAGE_RECEIVED, Uri.parse("wear://" + nodeId + path)).setPackage(context.getPackageName());
        List<ResolveInfo> declared = new ArrayList<ResolveInfo>(context.getPackageManager().queryIntentServices(query, 0));
        declared.addAll(context.getPackageManager().queryIntentServices(new Intent(query).setData(null), 0));
        for (ResolveInfo info : declared) {
            if (running.add(info.serviceInfo.name)) {
                context.startService(new Intent(query).setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                        .putExtra(EXTRA_PATH, path).putExtra(EXTRA_DATA, data));
            }
        }
        return requestId;
    }
}
