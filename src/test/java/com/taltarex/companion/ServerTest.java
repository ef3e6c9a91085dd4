/*
 * Robolectric tests that drive the app's sign-in screens, sync service, push and token handlers,
 * crash reporting, feedback, diary export, upload link, version check and backup agent against a
 * stub sync server. The stub server is started before each test and stopped after it, and tests
 * check what reached it through SyncServer.received. Background work is awaited with waitFor,
 * which calls Host.idle and then re-checks a condition until it holds or a minute passes.
 * stopServer drains the AsyncTask pool before stopping the server. The AccountManager shadow set
 * in @Config swaps an invalidated Google token for a fresh one.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataOutput;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.taltarex.companion.mfp.MfpActivity;
import com.taltarex.companion.server.AccountList;
import com.taltarex.companion.server.AuthHelper;
import com.taltarex.companion.sync.MyGcmListenerService;
import com.taltarex.companion.sync.MyInstanceIDListenerService;
import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.companion.sync.SyncService;
import com.taltarex.stubserver.SyncServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerTest.GoogleAuthenticator.class)
public class ServerTest {

    /** Google's authenticator on the phone: an invalidated token is replaced by a fresh one. */
    @Implements(AccountManager.class)
    public static class GoogleAuthenticator extends ShadowAccountManager {
        /**
         * Accounts whose stored "ah" token matches are collected before super runs, because the
         * match has to be made while the token is still stored. Accounts of the same type holding
         * other tokens keep them.
         */
        @Implementation
        @Override
        protected void invalidateAuthToken(String type, String token) {
            List<Account> renew = new ArrayList<Account>();
            for (Account account : getAccountsByType(type)) {
                if (token.equals(peekAuthToken(account, "ah"))) {
                    renew.add(account);
                }
            }
            super.invalidateAuthToken(type, token);
            for (Account account : renew) {
                // Each matched account gets SyncServer.googleToken for its name, the same kind of
                // value the sign-in tests seed with setAuthToken, so a retry after invalidation
                // signs in as the same user.
                setAuthToken(account, "ah", SyncServer.googleToken(account.name));
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        // The stub's base URL is kept in the "server.url" system property, which stopServer clears
        // so one test's address does not carry into the next.
        System.setProperty("server.url", SyncServer.start());
    }

    @After
    public void stopServer() throws Exception {
        // A background task still running when the next test resets the app could wait forever
        // on a preferences write that the reset drops.
        finishBackgroundTasks();
        // The server is stopped only after the pool has drained, so no task is still sending to
        // it.
        SyncServer.stop();
        System.clearProperty("server.url");
    }

    /** Waits until no task runs or waits on the app's background threads. */
    public static void finishBackgroundTasks() throws Exception {
        // The cast relies on the AsyncTask executor being a ThreadPoolExecutor, which exposes both
        // the active count and the waiting queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both checks are needed: in the gap between two tasks the active count is zero while the
        // next task still waits in the queue.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 60000 ms, calling Host.idle before each check so work it
        // processes is counted in the result.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Host.idle();
            // An exception thrown by the condition propagates at once and fails the test instead
            // of being retried.
            if (done.call()) {
                return;
            }
        }
        // Reached only when the minute runs out without the condition becoming true.
        fail("Timed out");
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    static String account() {
        // Tests read this as null once the account is unlinked or sign-in failed.
        return new SyncHelper(Host.app()).getCurrentAccount();
    }

    /** A finished run as the phone stores it: one run stage. */
    static PlanCompletion run(long when, float metres) {
        // The date also identifies the run, because tests look it up later with
        // findCompletionByDate(new Date(when)), so each test uses a different when.
        PlanCompletion run = new PlanCompletion("X", "X", new Date(when), new PlanRecord(), new DataRecord(), null,
                "Run at " + when, null, null, 100, 150, 0, 0, 0, 0, 0, false, FBPost.NO, null, null, true);
        // A single RUN stage carries the distance: the sync test stores 3000 here and reads 3000
        // back from getRunDistance.
        run.addStage(new StageCompletion(metres, 480000, "1", PlanStageType.RUN, false, 0));
        return run;
    }

    /** The SyncService start the app asked for last, or null. */
    static Intent nextSyncStart() {
        Intent found = null;
        // Each getNextStartedService call removes one entry, so this drains every pending start,
        // including non-sync ones. When several SyncService starts are queued, only the last is
        // returned.
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            // Implicit intents have no component, hence the null check before comparing class
            // names.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(SyncService.class.getName())) {
                found = intent;
            }
        }
        return found;
    }

    static List<Intent> syncCompletes() {
        List<Intent> list = new ArrayList<Intent>();
        // Broadcasts sent during the test accumulate in this list, so callers compare sizes
        // instead of clearing it.
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if ("com.taltarex.companion.SYNC_COMPLETE".equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    /** Starts SyncService as Android would for the intent and waits for its SYNC_COMPLETE broadcast. */
    static Intent runSync(Intent start) throws Exception {
        // The count taken first lets the wait recognise this run's broadcast rather than one from
        // an earlier sync in the same test.
        final int before = syncCompletes().size();
        Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        waitFor(() -> syncCompletes().size() > before);
        // Index before is the first broadcast after the count: with one earlier completion, before
        // is 1 and get(1) is the new one.
        return syncCompletes().get(before);
    }

    /** Signs in through the server (Facebook) as the link screen does; returns the sync start that follows. */
    static Intent signIn() throws Exception {
        // Calls the helper directly with a fixed id and token, without the link screen's dialog.
        new AuthHelper(Host.app(), AuthHelper.defaultCallback).authorizeFacebook("4242", "fb-token");
        // A one-element array lets the lambda hand back the intent, since it cannot assign a local
        // variable.
        Intent[] start = new Intent[1];
        // The assignment inside the condition keeps the intent that was found, because
        // nextSyncStart drains the queue and a second call would return null.
        waitFor(() -> (start[0] = nextSyncStart()) != null);
        return start[0];
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void accountListSignsInWithGoogleAndUnlinks() throws Exception {
        Account google = new Account("runner@example.com", "com.google");
        shadowOf(AccountManager.get(Host.app())).addAccount(google);
        // Seeding the token lets the account manager answer the sign-in request without any
        // prompt.
        AccountManager.get(Host.app()).setAuthToken(google, "ah", SyncServer.googleToken(google.name));
        AccountList screen = Robolectric.buildActivity(AccountList.class).setup().get();
        TextView status = screen.findViewById(R.id.googleStatus);
        assertEquals("Not currently linked", status.getText().toString());

        screen.findViewById(R.id.googleButton).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The account chooser is opened for a result, and the test answers it below as the picker
        // would, with the chosen account's name.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, google.name));
        // Sign-in finishes off the main thread, so the status text is polled until it names the
        // account.
        waitFor(() -> status.getText().toString().contains(google.name));

        assertEquals("Google - Connected as:\n\n   runner@example.com", status.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.googleButton).getVisibility());
        String account = account();
        assertEquals(1, SyncServer.received("/_ah/login").size());
        // The sign-in leaves a RunToken in the account's own preferences, next to the single
        // /_ah/login request counted above.
        assertNotNull(new SyncHelper(Host.app()).getAccountPrefs(account).getString("RunToken", null));

        // Unlinking is checked right after the click with no waiting, so it takes effect
        // synchronously.
        screen.findViewById(R.id.unlinkButton).performClick();
        assertNull(account());
        assertEquals("Not currently linked", status.getText().toString());
    }

    @Test
    public void accountListSignsInWithFacebook() throws Exception {
        AccountList screen = Robolectric.buildActivity(AccountList.class).setup().get();
        // The confirmation dialog's positive button starts the Facebook path; no device account is
        // needed.
        screen.findViewById(R.id.facebookButton).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        View linked = screen.findViewById(R.id.facebookLayout);
        waitFor(() -> linked.getVisibility() == View.VISIBLE);

        // The id that the sign-in stored in default preferences must match both the shown name and
        // the account's FacebookID.
        String fbId = prefs().getString("fbUserId", null);
        assertEquals("Facebook - Connected as: ", ((TextView) screen.findViewById(R.id.facebookStatus)).getText().toString());
        assertEquals("Facebook user " + fbId, ((TextView) screen.findViewById(R.id.facebookLinkedName)).getText().toString());
        assertEquals(fbId, new SyncHelper(Host.app()).getAccountPrefs(account()).getString("FacebookID", null));
    }

    @Test
    public void failedGoogleSignInShowsTheError() throws Exception {
        // No token is seeded for this account, so the sign-in request fails.
        Account google = new Account("notoken@example.com", "com.google");
        shadowOf(AccountManager.get(Host.app())).addAccount(google);
        AccountList screen = Robolectric.buildActivity(AccountList.class).setup().get();
        screen.findViewById(R.id.googleButton).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, google.name));
        waitFor(() -> "Auth Failed".equals(shadowOf((AlertDialog) latestDialog()).getTitle().toString()));

        assertNull(account());
        // A failed sign-in leaves no current account and sends nothing to /Sync.
        assertTrue(SyncServer.received("/Sync").isEmpty());
    }

    @Test
    public void googleAccountPickedOnApi25AsksForTheAccountsPermissionFirst() throws Exception {
        Account google = new Account("runner@example.com", "com.google");
        shadowOf(AccountManager.get(Host.app())).addAccount(google);
        AccountManager.get(Host.app()).setAuthToken(google, "ah", SyncServer.googleToken(google.name));
        AccountList screen = Robolectric.buildActivity(AccountList.class).setup().get();
        screen.findViewById(R.id.googleButton).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The chooser's request code is kept so onActivityResult can be called with it by hand.
        int chooser = shadowOf(screen).getNextStartedActivityForResult().requestCode;
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to API 25 only around the result call, and the finally block restores
        // it so later tests keep the runner's SDK.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            // onActivityResult is protected, hence the reflective call.
            ReflectionHelpers.callInstanceMethod(screen, "onActivityResult", ClassParameter.from(int.class, chooser),
                    ClassParameter.from(int.class, Activity.RESULT_OK),
                    ClassParameter.from(Intent.class, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, google.name)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // Granting GET_ACCOUNTS resumes the sign-in, and the wait below shows it completes with
        // the picked account.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        TextView status = screen.findViewById(R.id.googleStatus);
        waitFor(() -> status.getText().toString().contains(google.name));
    }

    @Test
    public void failedFacebookSignInClosesTheProgressAndShowsTheError() throws Exception {
        // With the server already stopped, the Facebook request cannot succeed.
        SyncServer.stop();
        AccountList screen = Robolectric.buildActivity(AccountList.class).setup().get();
        screen.findViewById(R.id.facebookButton).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        waitFor(() -> "Auth Failed".equals(shadowOf((AlertDialog) latestDialog()).getTitle().toString()));

        // No progress dialog may still be showing once the error is up.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void firstLoginInitsThenSyncUploadsDownloadsAndDeletes() throws Exception {
        // The local run is saved before sign-in, dated 1000000, so the first sync has to upload
        // it.
        long localId = new RunDatabase(Host.app()).saveCompletion(run(1000000L, 5000));
        // Debug mode is switched on here so the assertion further down shows that the sync turned
        // it off.
        TaltaRex.setDebugMode(true);
        Intent start = signIn();
        String account = account();
        assertEquals(account, start.getStringExtra("account"));
        // Signing in sends exactly one INIT op to /Sync.
        assertEquals(1, SyncServer.received("/Sync").stream().filter(r -> "INIT".equals(r.params.get("op"))).count());
        // A server-side run dated 2000000 with 3000 m, serialized with UnixDateAdapter for its
        // dates, is what the sync must download.
        SyncServer.storePlan(account, new GsonBuilder().registerTypeAdapter(Date.class, new UnixDateAdapter())
                .create().toJson(run(2000000L, 3000)));

        Intent done = runSync(start);

        assertTrue(done.getBooleanExtra("result", false));
        RunDatabase db = new RunDatabase(Host.app());
        PlanCompletion uploaded = db.loadCompletion(localId);
        assertTrue(uploaded.isSeen());
        // Index 1 of the server's plans is the uploaded local run and index 0 the one stored
        // above; each app link ends with that plan's key.
        assertTrue(uploaded.getBitly().endsWith("/r/" + SyncServer.plans(account).get(1).get("key").getAsLong()));
        PlanCompletion downloaded = db.findCompletionByDate(new Date(2000000L));
        assertEquals(3000, downloaded.getRunDistance(), 0.1);
        long key = SyncServer.plans(account).get(0).get("key").getAsLong();
        assertTrue(downloaded.getBitly().endsWith("/r/" + key) && downloaded.getLonglink().endsWith("/run?id=" + key));
        SharedPreferences accountPrefs = new SyncHelper(Host.app()).getAccountPrefs(account);
        // The stored serverHighwater equals the highwater of the server's plan 0.
        assertEquals(SyncServer.plans(account).get(0).get("highwater").getAsLong(), accountPrefs.getLong("serverHighwater", 0));
        assertTrue(accountPrefs.getLong("clientHighwater", -1) > 0);
        assertFalse(TaltaRex.isDebugMode());

        History history = Robolectric.buildActivity(History.class).setup().get();
        // Deleting from History queues a sync start, which nextSyncStart picks up for the second
        // run.
        history.deleteRun(localId, account);
        runSync(nextSyncStart());

        // The deletion reaches the server as a deleted flag on plan 1, matched by its completed
        // time of 1000000, and the local row is gone.
        JsonObject deleted = SyncServer.plans(account).get(1);
        assertEquals(1000000L, deleted.get("completed").getAsLong());
        assertTrue(deleted.get("deleted").getAsBoolean());
        assertNull(db.findCompletionByDate(new Date(1000000L)));
    }

    @Test
    public void backupAskedByTheServerIsUploadedOncePerCase() throws Exception {
        Intent start = signIn();
        // The case number 7 requested here is what the single upload must carry.
        SyncServer.setSettings(account(), false, 7);
        // Two syncs with the same request produce only one /FileSaver upload.
        runSync(start);
        runSync(start);

        assertEquals(1, SyncServer.received("/FileSaver").size());
        assertEquals("7", SyncServer.received("/FileSaver").get(0).params.get("case"));
    }

    @Test
    public void pushMessagesStartASyncForTheirUser() throws Exception {
        // Each entry point is checked straight after its trigger because nextSyncStart drains the
        // queue, so the starts cannot be confused.
        Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("user", "C1"));
        Host.idle();
        assertEquals("C1", nextSyncStart().getStringExtra("account"));
        Host.app().sendBroadcast(new Intent("com.taltarex.companion.RESYNC").putExtra("user", "C2"));
        Host.idle();
        assertEquals("C2", nextSyncStart().getStringExtra("account"));
        Robolectric.buildService(MyGcmListenerService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("user", "C3")).create().startCommand(0, 1);
        assertEquals("C3", nextSyncStart().getStringExtra("account"));
    }

    @Test
    public void tokenRefreshAndC2dmRegistrationAreSentToTheServer() throws Exception {
        signIn();
        // Sign-in itself sends the first SET_DEVREG, the token refresh the second and the
        // registration broadcast the third.
        waitFor(() -> devregs().size() == 1);
        Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        waitFor(() -> devregs().size() == 2);
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "c2dm-1");
        Host.app().sendBroadcast(registration);
        waitFor(() -> devregs().size() == 3);

        // The refreshed token is sent with a registration value starting "FCM-", and the
        // broadcast's "c2dm-1" id is sent for the signed-in account.
        assertTrue(devregs().get(1).text().contains("\"registration\":\"FCM-"));
        assertTrue(devregs().get(2).text().contains("\"registration\":\"c2dm-1\""));
        assertEquals(account(), devregs().get(2).account);
    }

    static List<SyncServer.Received> devregs() {
        List<SyncServer.Received> list = new ArrayList<SyncServer.Received>();
        // Keeps the SET_DEVREG requests in the order the server received them, so list indexes
        // follow the test's steps.
        for (SyncServer.Received r : SyncServer.received("/Sync")) {
            if ("SET_DEVREG".equals(r.params.get("op"))) {
                list.add(r);
            }
        }
        return list;
    }

    @Test
    public void crashIsReportedBeforeThePreviousHandlerRuns() throws Exception {
        // The JVM-wide handler is saved and restored in finally, so other tests run with the
        // handler they had before.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Integer> reportsSeenByPrevious = new ArrayList<Integer>();
        try {
            // The handler set before onCreate records how many /Exception reports exist at the
            // moment it is called.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) ->
                    reportsSeenByPrevious.add(SyncServer.received("/Exception").size()));
            Host.app().onCreate();
            // Calling whatever handler onCreate left as the default exercises the app's chaining
            // directly, without a thread actually crashing.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        // A list of exactly one entry equal to 1 means this handler ran once, after exactly one
        // report had reached the server.
        assertEquals(List.of(1), reportsSeenByPrevious);
        assertTrue(SyncServer.received("/Exception").get(0).text().startsWith("boom"));
    }

    @Test
    public void feedbackFormPostsToSendFeedback() throws Exception {
        signIn();
        long id = new RunDatabase(Host.app()).saveCompletion(run(3000000L, 5000));
        // With ratingDue set, opening PlanHistory for a new run shows the rating dialog used
        // below.
        prefs().edit().putBoolean("ratingDue", true).commit();
        Robolectric.buildActivity(PlanHistory.class, new Intent(Host.app(), PlanHistory.class)
                .putExtra("plancompletionid", id).putExtra("newRun", true)).setup();
        Dialog rating = latestDialog();
        ((EditText) rating.findViewById(R.id.ratingCommentBox)).setText("More intervals please");
        rating.findViewById(R.id.rating_send).performClick();
        waitFor(() -> SyncServer.received("/SendFeedback").size() == 1);

        SyncServer.Received feedback = SyncServer.received("/SendFeedback").get(0);
        assertEquals(account(), feedback.account);
        // The comment text is sent in the JSON field "better", on behalf of the signed-in account.
        assertTrue(feedback.text().contains("\"better\":\"More intervals please\""));
    }

    @Test
    public void mfpScreenLinksStoresTheChoiceAndDisconnects() throws Exception {
        MfpActivity screen = Robolectric.buildActivity(MfpActivity.class).setup().get();
        Button button = screen.findViewById(R.id.authorize_button);
        assertEquals("Authorize MyFitnessPal", button.getText().toString());
        ((Spinner) screen.findViewById(R.id.mfp_spinner)).setSelection(2);
        button.performClick();
        Host.idle();

        assertTrue(screen.isFinishing());
        assertEquals("Authorisation successful", ShadowToast.getTextOfLatestToast());
        assertNotNull(prefs().getString("mfp_refresh", null));
        assertEquals(screen.getResources().getStringArray(R.array.mfp_options)[2], prefs().getString("mfpDefault", null));

        // A freshly opened screen reads the stored link and offers to disconnect instead.
        MfpActivity linked = Robolectric.buildActivity(MfpActivity.class).setup().get();
        Button disconnect = linked.findViewById(R.id.authorize_button);
        assertEquals("Disconnect account", disconnect.getText().toString());
        disconnect.performClick();
        // Disconnecting removes mfp_access but keeps the chosen default.
        assertFalse(prefs().contains("mfp_access"));
        assertTrue(prefs().contains("mfpDefault"));
    }

    @Test
    public void finishedRunWithoutSyncAccountGoesToTheMfpDiaryOnly() throws Exception {
        // Only a diary token is set and no sync account exists.
        prefs().edit().putString("mfp_access", "mfp-token").commit();
        RunService service = Host.runService();
        service.attachSession(new RunDatabase(Host.app()).buildCustomPlan(
                new CustomPlanDef("Test", 1, PlanStageMode.TIME, 60000, 0, 60000, 0, true, 1, 1), false));
        // Completing the run posts one log_cardio_exercise entry with that token, and no sync is
        // started.
        service.completeRun();
        waitFor(() -> SyncServer.received("/client_api/json/1.0.0").size() == 1);

        String entry = SyncServer.received("/client_api/json/1.0.0").get(0).text();
        assertTrue(entry.contains("\"access_token\":\"mfp-token\""));
        assertTrue(entry.contains("\"action\":\"log_cardio_exercise\""));
        assertNull(nextSyncStart());
        assertTrue(SyncServer.received("/Sync").isEmpty());
    }

    @Test
    public void uploadLinkPostsTheZippedDatabaseAndPrefs() throws Exception {
        new RunDatabase(Host.app()).saveCompletion(run(4000000L, 5000));
        Host.runService();
        // The deep link with op=upload and case=42 makes the opening screen start the upload.
        Robolectric.buildActivity(OpenScreen.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("taltarex://companion?op=upload&case=42"))).setup();
        waitFor(() -> SyncServer.received("/FileSaver").size() == 1);

        SyncServer.Received upload = SyncServer.received("/FileSaver").get(0);
        assertEquals("42", upload.params.get("case"));
        List<String> names = new ArrayList<String>();
        // The uploaded body is read as a zip, and the entry names are put in the assertion
        // messages so a failure shows what was sent.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.body))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        assertTrue(names.toString(), names.contains("RunDb"));
        assertTrue(names.toString(), names.contains("com.taltarex.companion_preferences.xml"));
    }

    @Test
    public void dailyVersionCheckShowsNewVersionDialog() throws Exception {
        // The stub publishes version 2 with the note "Faster sync", which the dialog's message
        // must include.
        SyncServer.publishVersion(2, "Faster sync");
        prefs().edit().putBoolean("signInOffered", true).putBoolean("powerSaveAsked", true).commit();
        shadowOf(Host.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Host.launch();
        // The latest dialog is polled until it is the one titled "New version". String.valueOf
        // lets a dialog with a null title be compared without throwing.
        waitFor(() -> latestDialog() != null && "New version".equals(
                String.valueOf(shadowOf((AlertDialog) latestDialog()).getTitle())));

        assertTrue(String.valueOf(shadowOf((AlertDialog) latestDialog()).getMessage()).contains(" - Faster sync"));
        // The check leaves a positive lastCheck timestamp.
        assertTrue(prefs().getLong("lastCheck", 0) > 0);
    }

    @Test
    public void backupAgentOfTheManifestBacksUpThePrefFiles() throws Exception {
        // Builds whichever agent class the manifest names, through its no-argument constructor,
        // rather than naming the class in the test.
        BackupAgentHelper agent = (BackupAgentHelper) Class.forName(Host.app().getApplicationInfo().backupAgentName)
                .getDeclaredConstructor().newInstance();
        agent.attach(Host.app());
        agent.onCreate();
        File data = File.createTempFile("backup", ".data");
        File state = File.createTempFile("backup", ".state");
        // onBackup runs with no previous state, so every helper counts as new.
        agent.onBackup(null, new BackupDataOutput(ParcelFileDescriptor.open(data, ParcelFileDescriptor.MODE_READ_WRITE)
                .getFileDescriptor()), ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));

        List<String> handled = new ArrayList<String>();
        // The helpers that ran are read from the BackupHelperDispatcher log, which logs one
        // "handling new helper" line per helper name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BackupHelperDispatcher")) {
            handled.add(item.msg);
        }
        assertTrue(handled.toString(), handled.contains("handling new helper '"
                + PreferenceManager.getDefaultSharedPreferencesName(Host.app()) + "'"));
        assertTrue(handled.toString(), handled.contains("handling new helper 'Purchase'"));
    }
}
