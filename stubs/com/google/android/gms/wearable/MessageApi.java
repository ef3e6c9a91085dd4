// Stand-in for the wearable data layer's MessageApi (outside SDK, not available here): a connected client sends to the connected node, i.e. to the other side's listeners (see Wearable); the result is the request id, or -1 when not sent.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class MessageApi {
    MessageApi() {
    }

    public PendingResult<Integer> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        final int requestId = client.isConnected() ? Wearable.deliver(client.getContext(), nodeId, path, data) : -1;
        return new PendingResult<Integer>() {
            protected Integer result() {
                return requestId;
            }
        };
    }
}
