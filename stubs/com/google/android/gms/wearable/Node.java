// Stand-in for the wearable data layer's Node (outside SDK, not available here): a connected device.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
