package com.taltarex.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import com.melratia.sdk.Action;
import com.melratia.sdk.MelraTia;
import com.melratia.sdk.MelraTiaService;
import com.taltarex.stubserver.SyncServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rewards SDK example (README): does a caller's part of com.melratia.sdk (init, sign-up,
 * submit, a queued action) on an activity, with the replacement server and its rewards stand-in
 * running and server.url pointing the SDK at them, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsExample {

    @Test
    public void run() throws Exception {
        System.setProperty("server.url", SyncServer.start());
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MelraTia rewards = new MelraTia() {
                @Override
                public void onActionDidSubmit(Context context, int points, int total, String message,
                                              String sponsor_icon, boolean show_notification) {
                    System.out.println("Submitted: " + message + " (" + points + " points, " + total + " in all)");
                    super.onActionDidSubmit(context, points, total, message, sponsor_icon, show_notification);
                }
            };
            rewards.init(activity, "example-app-key");

            // sign-up: the SDK shows its screen, offering the address the app knows; the user types it and joins
            rewards.getUserID(activity, "runner@example.com");
            AlertDialog signUp = ShadowAlertDialog.getLatestAlertDialog();
            ViewGroup form = (ViewGroup) ((ScrollView) shadowOf(signUp).getView()).getChildAt(0);
            ((EditText) form.getChildAt(form.getChildCount() - 1)).setText("runner@example.com");
            signUp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> rewards.hasSignedUp(activity));
            System.out.println("Signed up, user key " + rewards.getUser_key(activity));

            rewards.submitAction(activity, "run", 5.0, "km", false);
            waitFor(() -> rewards.getTotalPoints(activity) == 50);

            // a queued action: stored, then submitted by MelraTiaService, which posts a notification
            rewards.scheduleActionForSubmission(activity, new Action("walk", 2.0), MelraTiaService.class);
            Intent start = shadowOf(Host.app()).getNextStartedService();
            MelraTiaService service = Robolectric.buildService(MelraTiaService.class, start).create().startCommand(0, 1).get();
            waitFor(() -> shadowOf(service).isStoppedBySelf());
            System.out.println("Queued action submitted; points in all: " + rewards.getTotalPoints(activity));
        } finally {
            SyncServer.stop();
        }
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Host.idle();
        }
    }
}
