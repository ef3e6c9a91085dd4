// Stand-in for the wearable data layer's MessageClient (outside SDK, not available here): the phone's side: listeners added here hear every message the watch sends (see Wearable).
package com.google.android.gms.wearable;

public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    MessageClient() {
    }

    public void addListener(OnMessageReceivedListener listener) {
        Wearable.LISTENERS.add(listener);
    }

    public void removeListener(OnMessageReceivedListener listener) {
        Wearable.LISTENERS.remove(listener);
    }
}
