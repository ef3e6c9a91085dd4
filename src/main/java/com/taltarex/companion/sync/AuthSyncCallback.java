/*
 * Receives the outcome of account authorization and, on success, runs one sync pass by assigning a
 * fresh RunDatabase to the adapter's planStore field, calling SyncAdapter.doSync, then closing and
 * nulling that field whatever happens. Failures go into the shared SyncResult: an IOException
 * raises numIoExceptions and sets a 600-second delay, while any other throwable raises
 * numParseExceptions and is reported to the server. Both failure paths broadcast an unsuccessful
 * completion.
 */
package com.taltarex.companion.sync;

import android.content.SyncResult;

import com.taltarex.companion.RunDatabase;
import com.taltarex.companion.server.SyncCallback;
import com.taltarex.util.RemoteLogger;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;

class AuthSyncCallback implements SyncCallback {
    final SyncAdapter adapter;
    final SyncResult syncResult;

    AuthSyncCallback(SyncAdapter adapter, SyncResult syncResult) {
        this.adapter = adapter;
        this.syncResult = syncResult;
    }

    @Override
    public void onSuccess(DefaultHttpClient client, String account) {
        RemoteLogger.log("RUNSYNC", "Authenticated");

        SyncHelper helper = new SyncHelper(adapter.getContext());
        try {
            RemoteLogger.log("RUNSYNC", "Success");
            helper.resetAuthCount();

            // doSync reads and writes plans through adapter.planStore, so the store must be set
            // before the call; the inner finally releases it even when doSync throws.
            adapter.planStore = new RunDatabase(adapter.getContext());
            try {
                // Clearing first means the stats reflect only this pass.
                syncResult.clear();

                RemoteLogger.log("RUNSYNC", "Doing sync");
                adapter.doSync(account, client, syncResult);
            } catch (IOException e) {
                RemoteLogger.logException("RUNSYNC", e);
                syncResult.stats.numIoExceptions++;
                // try again in 10 minutes
                syncResult.delayUntil = 10 * 60;
                RemoteLogger.logDetailed("SYNC", "Sync error", e);
                adapter.signalSyncComplete(false);
            } catch (Throwable t) {
                syncResult.stats.numParseExceptions++;
                RemoteLogger.logException("RUNSYNC", t);
                SyncAdapter.reportException(t, adapter.context);
                adapter.signalSyncComplete(false);
            } finally {
                RemoteLogger.log("RUNSYNC", "Closing helper");
                adapter.planStore.close();
                adapter.planStore = null;
            }
        } finally {
            RemoteLogger.log("RUNSYNC", "Finishing the looper");
        }
        RemoteLogger.log("RUNSYNC", "Done");
    }

    @Override
    public void onError(Throwable t) {
        RemoteLogger.logDetailed("RUNSYNC", "Auth failed with exception", t);
        syncResult.stats.numIoExceptions++;
        syncResult.delayUntil = 10 * 60;
        SyncAdapter.reportException(t, adapter.context);
        RemoteLogger.log("RUNSYNC", "Quitting looper");
    }
}
