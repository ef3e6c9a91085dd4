// Stand-in for the wearable data layer's MessageEvent (outside SDK, not available here): one message received.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
