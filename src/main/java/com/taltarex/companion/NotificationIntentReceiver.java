/*
 * Turns the pause and skip intents, sent from the notification actions or from the actions card,
 * into Wearable messages to the phone. onReceive only starts the connection. Once connected, the
 * client asks for the connected nodes and sends each one "/pause" or "/skip" with an empty
 * payload, chosen by the intent's action.
 */
package com.taltarex.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class NotificationIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new client is built for each broadcast, and the sending happens in callbacks after
        // onReceive has returned; the client is disconnected once the messages are sent.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();

        // The Handler is created on the thread that runs onReceive, so the send loop is posted
        // back to that thread.
        final Handler handler = new Handler();
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Log.i("PAUSE", "Pausing");
                Wearable.NodeApi.getConnectedNodes(googleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(final NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<Node> nodes = getConnectedNodesResult.getNodes();
                                for (Node node : nodes) {
                                    // An action other than these two sends nothing, but the client
                                    // is still disconnected afterwards.
                                    if (intent.getAction().equals("com.taltarex.companion.ACTION_PAUSE"))
                                        Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), "/pause", new byte[0]);
                                    if (intent.getAction().equals("com.taltarex.companion.ACTION_SKIP"))
                                        Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), "/skip", new byte[0]);
                                }
                                // Disconnects once the sends are queued; with no connected nodes
                                // it only disconnects.
                                googleApiClient.disconnect();
                            }
                        });
                    }
                });
            }

            @Override
            public void onConnectionSuspended(int i) {
            }
        });

        googleApiClient.connect();
    }
}
