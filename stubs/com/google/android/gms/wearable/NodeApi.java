// Stand-in for the wearable data layer's NodeApi (outside SDK, not available here): a client that is connected when the result is read sees the one connected node.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public class NodeApi {
    public static class GetConnectedNodesResult {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(final GoogleApiClient client) {
        return new PendingResult<GetConnectedNodesResult>() {
            protected GetConnectedNodesResult result() {
                return new GetConnectedNodesResult(client.isConnected()
                        ? Collections.singletonList(Wearable.CONNECTED_NODE) : Collections.<Node>emptyList());
            }
        };
    }
}
