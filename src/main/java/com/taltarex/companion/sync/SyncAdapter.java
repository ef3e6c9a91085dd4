/*
 * Runs a two-way sync of plan completions between the local RunDatabase and the server for one
 * account. performSync authorizes through AuthHelper, whose callback opens planStore and calls
 * doSync. doSync first applies server changes made since the stored server highwater, then uploads
 * local changes made since the client highwater, and stores both highwaters only if no entry
 * failed. fetchUpdate also reconciles purchases, the account id, debug mode and the database
 * upload version sent in the same response. Failures are counted in SyncResult, reported by
 * reportException and announced through a SYNC_COMPLETE broadcast.
 */
package com.taltarex.companion.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltarex.companion.BackupUploader;
import com.taltarex.companion.DataRecord;
import com.taltarex.companion.DataRecordDeserializer;
import com.taltarex.companion.FBPost;
import com.taltarex.companion.LicenseUtils;
import com.taltarex.companion.PlanCompletion;
import com.taltarex.companion.PlanPurchaseState;
import com.taltarex.companion.PlanRecord;
import com.taltarex.companion.PlanRecordDeserializer;
import com.taltarex.companion.RunDatabase;
import com.taltarex.companion.TaltaRex;
import com.taltarex.companion.RunFormatter;
import com.taltarex.companion.UnixDateAdapter;
import com.taltarex.companion.server.AuthHelper;
import com.taltarex.companion.server.AuthHttp;
import com.taltarex.companion.server.AuthInfo;
import com.taltarex.companion.server.DeviceInfo;
import com.taltarex.companion.server.PlanPurchase;
import com.taltarex.companion.server.ServerConfig;
import com.taltarex.companion.server.SyncUpdate;
import com.taltarex.util.RemoteLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Handle the transfer of data between a server and an
 * app, using the Android sync framework.
 */
public class SyncAdapter implements Thread.UncaughtExceptionHandler {
    final Context context;

    /**
     * Set by AuthSyncCallback only for the length of doSync and null at other times; every plan
     * read and write in doSync and its helpers goes through it.
     */
    RunDatabase planStore;
    
    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context) {
        this.context = context;
        RemoteLogger.log("SYNC", "Created adapter");
    }

    final Context getContext() {
        return context;
    }

    /**
     * Perform a sync
     * @param syncResult object to report results
     */
    public void performSync(String account, final SyncResult syncResult) 
    {
      RemoteLogger.log("SYNC", "Running Adaptor");
        // make sure that anything exceptional is reported
        Thread.setDefaultUncaughtExceptionHandler(this);
        
        // Whatever authorizeAs throws is logged and reported here, not rethrown to the caller.
        try {
            RemoteLogger.log("RUNSYNC", "Syncing account : " + account);
            RemoteLogger.log("RUNSYNC", "Prepared looper");
            
            // authorize and do the work in the callback
            new AuthHelper(getContext(), new AuthSyncCallback(this, syncResult)).authorizeAs(account);
            RemoteLogger.log("RUNSYNC", "Looper has quit");

        } catch (Throwable t) {
            RemoteLogger.logDetailed("SYNC", "Exception when syncing", t);
            reportException(t, context);
        }
    }
    
    /**
     * Perform actual sync work
     * 
     * @param existingClient authorized HTTP client
     * @param syncResult object to report results
     */
    void doSync(String account, DefaultHttpClient existingClient, SyncResult syncResult) throws IOException {
        RemoteLogger.log("RUNSYNC", "Syncing: doSync");
        
        SyncHelper helper = new SyncHelper(getContext());
        SharedPreferences prefs = helper.getAccountPrefs(account);
        // A value of -1 means nothing has been synced yet: fetchUpdate then omits the since
        // parameter and requests every server change.
        long serverHighwaterTime = prefs.getLong("serverHighwater", -1);
        long clientHighwaterTime = prefs.getLong("clientHighwater", -1);

        int version = prefs.getInt("version", 0);
        // Stores below version 1 are bumped and get a full download by resetting only the server
        // highwater, stored with the version; the client highwater is kept.
        if(version < 1) {
            prefs.edit().putInt("version", 1).putLong("serverHighwater", -1).commit();
            // The local variable must follow the reset, or this run would still ask for changes
            // since the old highwater.
            serverHighwaterTime = -1;
        }

        // plans fetched from the server in this run are not uploaded again
        HashSet<Long> ignoreDates = new HashSet<Long>();

        // Any entry that fails sets this, while the remaining entries are still processed; a
        // single failure keeps both stored highwaters unchanged, so the same range is fetched
        // again next time.
        boolean fail = false;
        // An undecodable response throws IOException here, before any entry is handled, and ends
        // doSync.
        PlanCompletion[] completions = fetchUpdate(existingClient, serverHighwaterTime, helper, account);

        // Each server entry is matched to local data by completion date: deleted entries remove
        // the local copy, unknown dates are downloaded in full, and known dates are updated only
        // when the server copy is newer.
        for(PlanCompletion completion : completions) {
            // if privacy levels are null use the user's settings
            if(completion.getMapPrivacy() == null) {
                completion.setMapPrivacy(helper.getMapPrivacy());
            }
            if(completion.getPlanPrivacy() == null) {
                completion.setPlanPrivacy(helper.getPlanPrivacy());
            }
            RemoteLogger.log("RUNSYNC", "Looping plans");
            try {
                completion.setSeen(true);
                PlanCompletion localCompletion = planStore.findCompletionByDate(completion.getCompleted());
                // The highwater advances even if handling this entry fails later, but it is stored
                // only when the whole run succeeds.
                serverHighwaterTime = Math.max(serverHighwaterTime, completion.getHighwater());

                if(completion.isDeleted()) {
                    // Only a local record owned by this account is removed; if none exists, the
                    // deletion changes nothing here.
                    PlanCompletion existing = planStore.findCompletionByDateForUser(completion.getCompleted(), account);
                    if(existing != null) {
                        deleteClientPlan(account, existing);
                        syncResult.stats.numDeletes++;
                        syncResult.stats.numEntries++;
                    }
                } else if(localCompletion == null) {
                    // plan is completely new, so download new version
                    insertClientPlan(account, fetchPlan(completion, existingClient), null);
                    // Keyed by completion time in milliseconds, so the upload loop can skip
                    // records that this loop has just written and marked seen.
                    ignoreDates.add(completion.getCompleted().getTime());
                    syncResult.stats.numInserts++;
                    syncResult.stats.numEntries++;
                } else {
                    // plan already exists locally
                    completion.setCompletionId(localCompletion.getCompletionId());
                    RemoteLogger.log("STAT", "Stages: " + (localCompletion.getStages() == null ? "null" : localCompletion.getStages().size()));
                    // A local copy with null or empty stages is treated as incomplete and replaced
                    // by a full download, whatever its highwater.
                    if(!(localCompletion.getStages() == null || localCompletion.getStages().size() < 1)) {
                        // local plan has its stages, so check if the server plan is newer
                        if(completion.getHighwater() > localCompletion.getHighwater()) {
                            updateClientPlan(account, completion);
                            ignoreDates.add(completion.getCompleted().getTime());
                            syncResult.stats.numUpdates++;
                            syncResult.stats.numEntries++;
                        } else {
                            // client version is the same or newer. Mark as seen.
                            RemoteLogger.log("SYNC", "Client plan is the same or newer: " + completion.getStageName());
                            planStore.saveSeenState(completion, account);
                        }
                    } else {
                        insertClientPlan(account, fetchPlan(completion, existingClient), localCompletion);
                        ignoreDates.add(completion.getCompleted().getTime());
                    }
                }
            } catch(Throwable t) {
                // One bad entry is counted and reported but does not stop the loop.
                fail = true;
                syncResult.stats.numSkippedEntries++;
                syncResult.stats.numParseExceptions++;
                RemoteLogger.logDetailed("SYNC", "Exception in server sync", t);
                reportException(t, context);
            }
            RemoteLogger.log("RUNSYNC", "End Looping plans");
        }

        // Returns this account's completions changed since the client highwater, including ones
        // written by the download loop above.
        Iterable<PlanCompletion> localCompletions = planStore.loadCompletionsForUserSince(account, clientHighwaterTime);
        for(PlanCompletion completion : localCompletions) {
            RemoteLogger.log("RUNSYNC", "Looping plans local");
            try {
                clientHighwaterTime = Math.max(clientHighwaterTime, completion.getHighwater());

                // Deleted records are removed from the server, seen records already exist there
                // and are updated, and unseen records are new and are inserted.
                if(completion.isDeleted()) {
                    deleteServerPlan(existingClient, completion);
                    syncResult.stats.numDeletes++;
                    syncResult.stats.numEntries++;
                } else if(completion.isSeen()) {
                    // update existing plan on server, unless the plan was just inserted during download
                    if(!ignoreDates.contains(completion.getCompleted().getTime())) {
                        updateServerPlan(account, existingClient, completion);
                        syncResult.stats.numUpdates++;
                        syncResult.stats.numEntries++;
                    } else {
                        RemoteLogger.log("SYNC", "Already exists on server, do nothing: " + completion.getStageName());
                    }
                } else {
                    insertServerPlan(account, existingClient, completion);
                    syncResult.stats.numInserts++;
                    syncResult.stats.numEntries++;
                }
            } catch (IOException e) {
                // couldn't connect to the server
                RemoteLogger.logDetailed("RUNSYNC", "IOException", e);
                fail = true;
                syncResult.stats.numSkippedEntries++;
                syncResult.stats.numIoExceptions++;

                RemoteLogger.logDetailed("SYNC", "Exception in client sync", e);
            } catch(Throwable t) {
                fail = true;
                syncResult.stats.numSkippedEntries++;
                syncResult.stats.numParseExceptions++;
                RemoteLogger.logDetailed("SYNC", "Exception in client sync", t);
                reportException(t, context);
            }
            RemoteLogger.log("RUNSYNC", "End Looping plans local");
        }
        
        RemoteLogger.log("SYNC", "Done sync: " + !fail);

        // Stored highwaters stay unchanged on failure, so the next run repeats the whole range.
        if(fail) {
            // try to sync again in five minutes
            syncResult.delayUntil = 5 * 60;
            signalSyncComplete(false);
        } else {
            // everything succeeded, so save the last sync times
            SharedPreferences.Editor editor = prefs.edit();
            // Example: stored server highwater 100 and entries at 120 and 150 save 150, so the
            // next request asks for changes since 150.
            editor.putLong("serverHighwater", serverHighwaterTime);
            editor.putLong("clientHighwater", clientHighwaterTime); 
            editor.commit();
            signalSyncComplete(true);

            // we have successfully synced, so clear any pending uploads
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(
                    "pendingUploads").commit();
        }

        RemoteLogger.log("SYNC", "Done sync2: " + !fail);
    }
    
    /**
     * Fetch the plan updates from the server
     * 
     * @param serverHighwaterTime the most recent reference time for the sync
     * @return the server completions
     */
    private PlanCompletion[] fetchUpdate(DefaultHttpClient existingClient, long serverHighwaterTime, SyncHelper helper, String account) throws IOException {
        // Dates in the update are read with UnixDateAdapter.
        final GsonBuilder gsonbuilder = new GsonBuilder();
        gsonbuilder.registerTypeAdapter(Date.class, new UnixDateAdapter());
        // The since parameter is left out when the highwater is -1, which asks for the full
        // update.
        HttpGet get = new HttpGet(ServerConfig.url("https://sync.example/Sync?version=2&op=GET_UPDATE&device=" + helper.buildDeviceInfo().devid + "&secret=" + helper.getSignatureHash() + (serverHighwaterTime > -1 ? "&since=" + serverHighwaterTime : "")));
        get.addHeader("Accept-Encoding", "gzip");
        HttpResponse response = AuthHttp.executeAuthorized(existingClient, get, context, account);
        InputStreamReader reader = openResponseReader(response);
        Gson gson = gsonbuilder.setVersion(1.0).create();
        LoggingReader loggingReader = new LoggingReader(reader);
        SyncUpdate updates = gson.fromJson(loggingReader, SyncUpdate.class);
        // The entity is consumed after parsing so the connection can be reused for the next
        // request on this client.
        response.getEntity().consumeContent();
        if(updates == null || updates.plans == null) {
            throw new IOException("Couldn't decode plans from server. ");
        }

        // Product codes are mapped to their purchase objects so that entries can be removed from
        // the pending list by object.
        RunDatabase rd = new RunDatabase(context);
        List<PlanPurchase> pendingPurchases = rd.listAvailablePurchases(account);
        HashMap<String, PlanPurchase> purchaseMap = new HashMap<String, PlanPurchase>();
        for(PlanPurchase purchase : pendingPurchases) {
            purchaseMap.put(purchase.productCode, purchase);
        }
        // do not send the free link purchase
        pendingPurchases.remove(purchaseMap.get("com.taltarex.companion.freelink"));

        if(updates.purchases != null) {
            for(PlanPurchase purchase : updates.purchases) {
                // A server purchase needs both a product code and auth data that pass
                // LicenseUtils.isLicensed before it is stored locally as available.
                if(purchase.productCode != null && purchase.auth != null) {
                    if(LicenseUtils.isLicensed(purchase.productCode, context, purchase.auth)) {
                        // marking the code as available
                        RemoteLogger.log("PURCHASE", "Server purchase: " + purchase.productCode);
                        // Only purchases whose local update succeeds are dropped from the upload
                        // list; the others are sent back to the server.
                        if(rd.updatePurchase(purchase.productCode, PlanPurchaseState.AVAILABLE, purchase.source, purchase.transactionId)) {
                            // remove pending purchases that the server knows about
                            pendingPurchases.remove(purchaseMap.get(purchase.productCode));
                        }
                    }
                }
            }
        }
        uploadPurchases(pendingPurchases, existingClient);

        AuthInfo info = updates.authInfo;
        // When the server returns a different client id, this account's preferences are copied to
        // that id before the auth info is saved.
        if(!info.getClientId().equals(account)) {
            // copy the preferences to the new account
            helper.copyAccount(account, info.getClientId());
        }
        helper.saveAuthInfo(info);

        // if debug settings do not match, update them
        if(updates.debug != TaltaRex.isDebugMode()) {
            saveDebugFlag(updates.debug);
        }

        saveUploadDb(updates.uploadDb);
        
        return updates.plans;
    }
    
    /**
     * Failures are reported instead of thrown, so a failed purchase upload never fails the plan
     * sync; an empty list sends no request.
     */
    private void uploadPurchases(List<PlanPurchase> pendingPurchases, DefaultHttpClient existingClient) {
        try {
            if(pendingPurchases.size() < 1) {
                RemoteLogger.log("PURCHASE", "No purchases to sync. Skipping.");
                return;
            }
            HttpPost post = new HttpPost(ServerConfig.url("https://sync.example/Sync?op=PURCHASE&secret=" +
                    new SyncHelper(context).getSignatureHash()));
            String json = new com.google.gson.Gson().toJson(pendingPurchases);

            StringEntity se = new StringEntity(json);
            post.setEntity(se);

            EntityUtils.consume(existingClient.execute(post).getEntity());
        } catch (Exception e) {
            reportException(e, context);
        }
    }


    /**
     * The body is decompressed only when the Content-Encoding header is gzip, in any letter case;
     * InputStreamReader without a charset uses the platform default.
     */
    private InputStreamReader openResponseReader(HttpResponse response) throws IOException {
        InputStream in;
        in = response.getEntity().getContent();
        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            RemoteLogger.log("SYNC", "Got zipped stream");
            in = new GZIPInputStream(in);
        }

        return new InputStreamReader(in);
    }

    /**
     * Example: stored 3 and server 4 saves 4 and starts an upload tagged "4"; a later sync that
     * again receives 4 does nothing. A server value of 0 is only recorded.
     */
    private void saveUploadDb(int uploadDb) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // if local upload db version is not up to date, upload database and update key
        if(uploadDb != prefs.getInt("uploadDb", 0)) {
            // save option before starting the upload
            prefs.edit().putInt("uploadDb", uploadDb).commit();
            // start off the database upload
            if(uploadDb != 0) {
                BackupUploader.upload(context, "" + uploadDb);
            }
        }
    }

    /**
     * Persists the flag and also applies it to the running app.
     */
    private void saveDebugFlag(boolean debugFlag) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean("debug", debugFlag).commit();
        TaltaRex.setDebugMode(debugFlag);
    }

    /**
     * Report an exception on the server.
     * @param t The exception to report. IO exceptions will be ignored
     * @param context context used to read the device info
     */
    static public void reportException(Throwable t, Context context) {
        if(t instanceof IOException) {
            return;
        }
        // The report holds the message, the exception's trace, then the trace at this call site
        // after "Caught at:", showing where it was caught.
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(trace);
        out.println(t.getMessage());
        t.printStackTrace(out);
        out.println("Caught at:");
        new Exception().printStackTrace(out);
        HttpPost post = new HttpPost(ServerConfig.url("https://sync.example/Exception?DeviceID="
                + new SyncHelper(context).buildDeviceInfo().devid + "&Version=" + new SyncHelper(context).buildDeviceInfo().rdVersion));
        post.setEntity(new ByteArrayEntity(trace.toByteArray()));
        // A separate plain client is used, so the report does not depend on the authorized sync
        // client; a failed report is only printed.
        HttpClient client = new DefaultHttpClient();
        try {
            client.execute(post).getEntity().consumeContent();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private void insertServerPlan(String account, DefaultHttpClient existingClient, PlanCompletion completion) throws IOException {
        RemoteLogger.log("SYNC", "Inserting server plan: " + completion.getStageName() + " : " + completion.getCompleted().getTime());
        // The key is reset before upload; after a successful upload the record is marked seen, so
        // later syncs send updates instead of inserts.
        completion.setKey(0);
        uploadPlan(account, completion, existingClient);
        planStore.saveSeenState(completion, account);
    }
    
    /**
     * Map data and the data record are set to null first, and Gson leaves null fields out of the
     * upload JSON by default.
     */
    private void updateServerPlan(String account, DefaultHttpClient existingClient, PlanCompletion completion) throws IOException {
        RemoteLogger.log("SYNC", "Updating server plan: " + completion.getStageName());
        // clear the plan and data records before uploading
        completion.setMapdata(null);
        completion.setDataRecord(null);
        uploadPlan(account, completion, existingClient);
    }

    private void deleteServerPlan(DefaultHttpClient existingClient, PlanCompletion completion) throws IOException {
        RemoteLogger.log("SYNC", "Deleting server plan: " + completion.getStageName());
        final String url = ServerConfig.url("https://sync.example/Sync?op=DELETE_PLAN&compid=" + completion.getCompleted().getTime() +
                "&devid=" + new SyncHelper(getContext()).buildDeviceInfo().devid);
        HttpGet get = new HttpGet(url);
        HttpResponse response = null;
        response = existingClient.execute(get);
        // if we get a success from the server, we can delete the completion from the client
        if(response.getStatusLine().getStatusCode() == 200) {
            planStore.deleteIfUnseen(completion.getCompletionId());
        }
        response.getEntity().consumeContent();
    }

    private void updateClientPlan(String account, PlanCompletion completion) {
        RemoteLogger.log("SYNC", "Need to update client plan: " + completion.getStageName() + " - " + completion.getCompletionId() + ":" + completion.getCompleted().getTime());
        // The key is reset before writing, as in the other insert and update paths.
        completion.setKey(0);
        planStore.updateCompletion(completion);
        planStore.saveSeenState(completion, account);
    }

    private void insertClientPlan(String account, PlanCompletion completion, PlanCompletion localCompletion) {
        RemoteLogger.log("SYNC", "Inserting client plan: " + completion.getStageName() + " - " + completion.getCompletionId() + ":" + completion.getCompleted().getTime() +
                " stages: " + (completion.getStages() == null ? "null" : completion.getStages().size()));
        completion.setKey(0);
        // A replaced local copy is marked deleted and removed before the full server copy is saved
        // in its place.
        if(localCompletion != null) {
            // delete the record before adding a new one
            deleteClientPlan(account, localCompletion);
        }
        planStore.saveCompletion(completion);
        planStore.saveSeenState(completion, account);
    }
    
    private void deleteClientPlan(String account, PlanCompletion localCompletion) {
        RemoteLogger.log("SYNC", "Deleting client plan: " + localCompletion.getStageName() + " - " + localCompletion.getCompletionId() + ":" + localCompletion.getCompleted().getTime() +
                " stages: " + (localCompletion.getStages() == null ? "null" : localCompletion.getStages().size()));
        // The record is first marked deleted for this account, then removed only if the store
        // finds it unseen.
        planStore.markCompletionDeleted(account, localCompletion.getCompletionId());
        planStore.deleteIfUnseen(localCompletion.getCompletionId());
    }      
    
    /**
     * Notify listeners that the sync is complete.
     * 
     * @param result whether the sync succeeded
     */
    final void signalSyncComplete(final boolean result) {
        RemoteLogger.log("SYNC", "Signalling sync complete: " + result);
        // Listeners receive whether the sync succeeded in the boolean "result" extra.
        Intent intent = new Intent("com.taltarex.companion.SYNC_COMPLETE");
        intent.putExtra("result", result);
        getContext().sendBroadcast(intent);
    }
    
    /**
     * Fetch the server copy of a plan
     * 
     * @param completion the most recent completion to fetch
     * @return the server completion
     */
    private PlanCompletion fetchPlan(PlanCompletion completion, DefaultHttpClient existingClient) throws IOException {
        final GsonBuilder gsonbuilder = new GsonBuilder();
        gsonbuilder.registerTypeAdapter(PlanRecord.class, new PlanRecordDeserializer());
        gsonbuilder.registerTypeAdapter(DataRecord.class, new DataRecordDeserializer());
        gsonbuilder.registerTypeAdapter(Date.class, new UnixDateAdapter());
        // The plan is requested by its server key, with deserializers for plan and data records
        // and a gzip-capable response.
        HttpGet get = new HttpGet(ServerConfig.url("https://sync.example/Sync?version=2&op=GET_PLAN&id=" + completion.getKey() + "&secret=" + new SyncHelper(context).getSignatureHash()));
        get.addHeader("Accept-Encoding", "gzip");
        HttpResponse response = existingClient.execute(get);
        InputStreamReader reader = openResponseReader(response);
        Gson gson = gsonbuilder.setVersion(1.0).setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
        PlanCompletion planCompletion = gson.fromJson(reader, PlanCompletion.class);
        response.getEntity().consumeContent();
        if(planCompletion != null) {
            // The seen flag comes from the summary entry, which the download loop sets to true
            // before fetching.
            planCompletion.setSeen(completion.isSeen());
            reader.close();
            return planCompletion;
        }

        // ClientProtocolException is an IOException, so callers treat an empty reply as a failed
        // entry.
        throw new ClientProtocolException("No data returned from server");
    }
    
    
    /**
     * Upload a completion to the server
     */
    private void uploadPlan(String account, PlanCompletion completion, DefaultHttpClient existingClient) throws IOException {
        // send data to server
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultMfpAccess = preferences.getString("mfpDefault", "MFP_DEFAULT_ACCESS_PLACEHOLDER");
        String mfpAccess = preferences.getString("mfp_access", null);
        // The "mfp_access" preference is applied only when present, with "mfpDefault" supplying
        // the default access.
        if(mfpAccess != null) {
            completion.fillAction(mfpAccess, defaultMfpAccess);
        }

        DeviceInfo info = new SyncHelper(context).buildDeviceInfo();
        completion.setDevInfo(info);
        completion.setDevid(info.devid);

        RunFormatter fm = new RunFormatter(context);
        completion.setUnit(fm.getUnit());

        // try to get an auth token for facebook
        String fbToken = null;
        // A token is sought only when the completion wants a Facebook post, and only if the SDK
        // has a current access token.
        if(completion.getFbPost() != FBPost.NO) {
            RemoteLogger.log("FB", "Wants to post, getting token");
            AccessToken token = AccessToken.getCurrentAccessToken();
            if(token != null) {
                fbToken = token.getToken();
                RemoteLogger.log("FB", "Session is open.");
            } else {
                RemoteLogger.log("FB", "No session is open.");
            }
        }

        // The token and the stored Facebook user id are added as optional query parameters.
        String extraParams = (fbToken == null) ? "" : "&fb=" + fbToken;

        // send the facebook user ID too, if known
        String fbUser = preferences.getString("fbUserId", null);
        if(fbUser != null) {
            extraParams += "&fbUser=" + fbUser;
        }

        final GsonBuilder gsonbuilder = new GsonBuilder();
        gsonbuilder.registerTypeAdapter(Date.class, new UnixDateAdapter());
        Gson gson = gsonbuilder.setVersion(1.0).create();
        String json = gson.toJson(completion);
        RemoteLogger.log("SYNC", json);

        HttpPost post = new HttpPost(ServerConfig.url("https://sync.example/UploadPlan?zip=true&secret=" +
                new SyncHelper(context).getSignatureHash() + "&date=unix" + extraParams));

        // compress post with gzip
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // The JSON is sent gzip-compressed, which the zip=true parameter announces.
        GZIPOutputStream stream = new GZIPOutputStream(compressed);
        stream.write(json.getBytes("UTF-8"));
        stream.flush();
        // finish writes the gzip trailer, which must happen before the buffer is read, or the
        // server gets a truncated stream.
        stream.finish();

        // create compressed post
        final ByteArrayEntity compressedEntity = new ByteArrayEntity(compressed.toByteArray());

        post.setEntity(compressedEntity);
        HttpResponse response = existingClient.execute(post);
        existingClient.setHttpRequestRetryHandler(new NoRetryHandler(this));
        // A status other than 200 drains the body and throws ClientProtocolException, which the
        // upload loop counts as an I/O error.
        if(response.getStatusLine().getStatusCode() != 200) {
            EntityUtils.consume(response.getEntity());
            throw new ClientProtocolException(response.getStatusLine().getReasonPhrase());
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        // The reply is read as two lines: the first is stored as the bitly value and the second as
        // the longlink.
        String uploadId = br.readLine();
        String uploadKey = br.readLine();
        completion.setBitly(uploadId);
        completion.setLonglink(uploadKey);
        completion.setSeen(true);
        br.close();
        response.getEntity().consumeContent();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        // Threads that use this handler as the default send uncaught throwables to the exception
        // endpoint.
        reportException(t, context);
    }
}
