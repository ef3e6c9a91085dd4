// Stand-in for the wearable data layer's MessageClient (outside SDK, not available here): listeners added here hear every message sent in this process; sendMessage goes to the connected node and returns the request id, or -1 when not sent.
package com.google.android.gms.wearable;

import android.content.Context;

public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private final Context context;

    MessageClient(Context context) {
        this.context = context;
    }

    public void addListener(OnMessageReceivedListener listener) {
        Wearable.LISTENERS.add(listener);
    }

    public void removeListener(OnMessageReceivedListener listener) {
        Wearable.LISTENERS.remove(listener);
    }

    public int sendMessage(String nodeId, String path, byte[] data) {
        return Wearable.deliver(context, nodeId, path, data);
    }
}
