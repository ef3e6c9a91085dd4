/*
 * Robolectric tests for the rewards client against a local stub server. Each test starts the
 * server, puts its address in the server.url property, fixes the device id and inits the client
 * with an app key. The tests then drive sign-up, config fetching, point submission and the
 * queued-submission service, and check both what the server received and what the app stores or
 * shows. After each test, background tasks are finished and the main looper drained before the
 * server stops, so nothing carries over into the next test.
 */
package com.melratia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltarex.companion.R;
import com.taltarex.companion.ServerTest;
import com.taltarex.stubserver.RewardsServer;
import com.taltarex.stubserver.SyncServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    final Application app = RuntimeEnvironment.getApplication();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** The points of the last submit and the user's total, as onActionDidSubmit gets them. */
    final int[] points = new int[2];
    /**
     * This subclass records both point values before the normal handling runs, so tests can wait
     * for points[1] to reach an expected total.
     */
    final MelraTia mint = new MelraTia() {
        @Override
        public void onActionDidSubmit(Context context, int new_points, int total_points, String message,
                                      String sponsor_icon, boolean show_notification) {
            points[0] = new_points;
            points[1] = total_points;
            super.onActionDidSubmit(context, new_points, total_points, message, sponsor_icon, show_notification);
        }
    };

    @Before
    public void startServer() throws Exception {
        // The stub server's address goes into server.url; stopServer clears it again after the
        // server stops.
        System.setProperty("server.url", SyncServer.start());
        // A fixed ANDROID_ID gives the device the same identity in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        mint.init(activity, "app-key");
    }

    @After
    public void stopServer() throws Exception {
        // the notification's image downloads end here, not in the next test's notifications
        ServerTest.finishBackgroundTasks();
        // Runs any work still queued on the main looper before the server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        SyncServer.stop();
        System.clearProperty("server.url");
    }

    /** Asks for a user id on the activity, types the e-mail into the sign-up screen and joins. */
    void join(String email) {
        // The address passed here is sent after the typed one, comma-separated, as
        // signUpStoresTheUserKey asserts.
        mint.getUserID(activity, "known@x.example");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a ScrollView whose first child holds the form; the form's last
        // child is taken as the e-mail field.
        ViewGroup content = (ViewGroup) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        ((EditText) content.getChildAt(content.getChildCount() - 1)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs the click's work before join returns; sign-up itself may
        // finish later, which is why signUp waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void signUp() throws Exception {
        join("runner@x.example");
        // waitFor polls until the client reports the user as signed up, because join returns
        // before the server has answered.
        ServerTest.waitFor(() -> mint.hasSignedUp(activity));
    }

    int pending() {
        int[] count = {0};
        // Visits each stored pending action through the callback; the one-element array lets the
        // lambda keep the count.
        new MelraTiaDbHelper(app).getPendingActions((id, action) -> count[0]++);
        return count[0];
    }

    /** Runs the service from the start asked for last, until it stops itself. */
    MelraTiaService runService() throws Exception {
        // Takes the next service start the shadow application recorded and checks that it targets
        // MelraTiaService.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MelraTiaService.class.getName(), start.getComponent().getClassName());
        // Delivers the start intent with flags 0 and start id 1, then waits until the service has
        // called stopSelf.
        MelraTiaService service = Robolectric.buildService(MelraTiaService.class, start).create().startCommand(0, 1).get();
        ServerTest.waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void signUpStoresTheUserKey() throws Exception {
        signUp();
        // a typed address other than the known one is sent with it
        assertEquals("runner@x.example,known@x.example", RewardsServer.received("/1.0/user/get_id").get(0).get("email"));
        assertEquals("app-key", RewardsServer.received("/1.0/user/get_id").get(0).get("app_key"));
        // After the reset the user no longer counts as signed up, so the next join sends a second
        // get_id request, found at index 1.
        mint.resetUserID(activity);
        assertFalse(mint.hasSignedUp(activity));
        // the next user signs up on the screen, and the last user's details are not sent again
        join("next@x.example");
        ServerTest.waitFor(() -> mint.hasSignedUp(activity));
        assertEquals("next@x.example,known@x.example", RewardsServer.received("/1.0/user/get_id").get(1).get("email"));
    }

    @Test
    public void savedDetailsReadBack() {
        Map<String, String> details = new HashMap<>();
        // Both an empty map and a map with an empty value must come back equal after serializing
        // and deserializing.
        assertEquals(details, Utils.deserializeMap(Utils.serializeMap(details)));
        details.put("email", "runner@x.example");
        details.put("user_info", "");
        assertEquals(details, Utils.deserializeMap(Utils.serializeMap(details)));
    }

    @Test
    public void invalidEmailSendsNoRequest() throws Exception {
        // The malformed address sends nothing; only the valid address typed in signUp reaches the
        // server.
        join("runner at x.example");
        signUp();
        // requests go out in order, so the one request is the second attempt's
        assertEquals(1, RewardsServer.received("/1.0/user/get_id").size());
    }

    @Test
    public void initFetchesTheConfigOfAKnownUser() throws Exception {
        assertTrue(RewardsServer.received("/1.0/user/get_config").isEmpty());
        signUp();
        // A second init with another key fetches the signed-up user's config. It is awaited
        // through the socket timeout reaching 10000, after which the connection timeout must
        // already be 5000.
        mint.init(activity, "other-key", "test_emulator");
        ServerTest.waitFor(() -> mint.getSocket_timeout(activity) == 10000);
        assertEquals(5000, mint.getConnection_timeout(activity));
        // the server holds the key the user signed up with
        assertEquals("app-key", mint.getApp_key(activity));
        assertEquals(mint.getUser_key(activity), RewardsServer.received("/1.0/user/get_config").get(0).get("user_key"));
    }

    @Test
    public void submitAddsThePointsAndShowsThePopup() throws Exception {
        signUp();
        // The run of 2.5 km brings the total to 25, and the walk adds 10 to reach 35, so points[0]
        // holds 10 from the last submit.
        mint.submitAction(activity, "run", 2.5, "km", false);
        ServerTest.waitFor(() -> points[1] == 25);
        mint.submitAction(activity, "walk");
        ServerTest.waitFor(() -> points[1] == 35);
        assertEquals(10, points[0]);
        assertEquals(35, mint.getTotalPoints(activity));
        // the user key and the e-mail go to the server, not to the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every log message is checked, and the failing message is shown when one contains
            // either value.
            assertFalse(item.msg, item.msg.contains(mint.getUser_key(activity)) || item.msg.contains("runner@x.example"));
        }

        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The popup is taken as the last window view added.
        View popup = windows.get(windows.size() - 1);
        assertEquals("+10 points for walk", ((TextView) popup.findViewById(1)).getText().toString());
        // The image with id 5 is already set when the popup appears, unlike the two server images
        // awaited below.
        assertNotNull(((ImageView) popup.findViewById(5)).getDrawable());
        // the logo and the sponsor's badge come from the server
        ServerTest.waitFor(() -> ((ImageView) popup.findViewById(3)).getDrawable() != null
                && ((ImageView) popup.findViewById(2)).getDrawable() != null);
    }

    @Test
    public void serviceSubmitsTheQueuedActionAndNotifies() throws Exception {
        signUp();
        // Scheduling stores one pending action. The service submits it, empties the queue and
        // brings the total to 30.
        mint.scheduleActionForSubmission(activity, new Action("walk", 3), MelraTiaService.class);
        assertEquals(1, pending());
        runService();
        assertEquals(0, pending());
        assertEquals(30, mint.getTotalPoints(app));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(R.drawable.notification, notification.icon);
        View[] shown = new View[1];
        // Each apply builds a fresh view from the notification's RemoteViews, so it is redone
        // until both images have loaded; the last view is kept in shown[0] for the text check.
        ServerTest.waitFor(() -> ((ImageView) (shown[0] = notification.contentView.apply(app, null)).findViewById(R.id.amImage)).getDrawable() != null
                && ((ImageView) shown[0].findViewById(R.id.sponsorImage)).getDrawable() != null);
        assertEquals("+30 points for walk", ((TextView) shown[0].findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void refusedSubmitStaysQueuedUntilTheNextStart() throws Exception {
        // A user key the server never issued makes the submit fail while the action stays queued.
        mint.setUser_key("never-issued", app);
        mint.scheduleActionForSubmission(activity, new Action("run", 2), MelraTiaService.class);
        MelraTiaService refused = runService();
        // Exactly one submit reached the server, and the action is still pending after the service
        // stopped.
        assertEquals(1, RewardsServer.received("/1.0/action/submit").size());
        assertEquals(1, pending());
        // the next start is due after the backoff, and the one after that waits twice as long
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due BACKOFF ms from now, within a minute's tolerance, and the stored
        // backoff has doubled to 2 × BACKOFF for the attempt after it.
        assertEquals(MelraTiaService.BACKOFF, alarm.triggerAtTime - System.currentTimeMillis(), 60000);
        assertEquals(2L * MelraTiaService.BACKOFF, refused.getBackoff(app));

        // Signing up again gives a key the server knows, so the restarted service can submit the
        // action still queued.
        mint.resetUserID(app);
        signUp();
        // the alarm's broadcast reaches MelraTiaReceiver, which starts the service again
        alarms.fireAlarm(alarm);
        // Draining the main looper delivers the fired broadcast, so the new service start is
        // recorded before runService reads it.
        shadowOf(Looper.getMainLooper()).idle();
        runService();
        assertEquals(0, pending());
        // The queued run action is submitted under the new user, giving 20 points, and nothing
        // stays pending.
        assertEquals(20, mint.getTotalPoints(app));
    }
}
