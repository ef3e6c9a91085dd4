/*
 * Drives the history screens through Robolectric on runs stored by saveRun, which saves a
 * five-stage run with route and data points and then either assigns it to the current user or
 * marks it as synced with links. Each test starts History, PlanHistory, GraphScreen or MapScreen
 * through start() or Host.launch(), then acts on lists, menus and dialogs. It checks the rendered
 * text, the started intents and services, and what RunDatabase reloads. Host.idle() runs pending
 * main-looper work after each action, and small helpers read table rows, text views and the intent
 * wrapped in a share chooser.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.taltarex.companion.server.AccountList;
import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.companion.sync.SyncService;
import com.taltarex.stubserver.SyncServer;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J24-J27: History, PlanHistory, GraphScreen and MapScreen on runs saved the way the app saves them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * The account the sync tests sign in with, and under which synced runs store their seen state.
     */
    static final String ACCOUNT = "runner@example.com";
    /**
     * Stage codes in saving order; each code also labels that stage's route location and data
     * point.
     */
    static final String[] CODES = {"WU", "1", "1R", "2", "CD"};

    /**
     * Saves a finished run as RunService.completeRun does (warm-up, run, walk, run, cool-down,
     * with its route and data points); a link makes it a run that came down from sync.
     */
    static long saveRun(String instance, long when, String link) {
        // These arrays run in parallel with CODES. The run figures the screens show match the
        // middle three stages: 1609 + 800 + 2000 = 4409 m (2.74 miles) in 1320000 ms (22:00). All
        // five stages give 5209 m (3.24 miles) in 1680000 ms (28:00).
        PlanStageType[] types = {PlanStageType.WARM_UP, PlanStageType.RUN, PlanStageType.WALK,
                PlanStageType.RUN, PlanStageType.COOL_DOWN};
        float[] metres = {400, 1609, 800, 2000, 400};
        long[] millis = {180000, 480000, 300000, 540000, 180000};
        PlanRecord route = new PlanRecord();
        DataRecord data = new DataRecord();
        data.setHasLocation(true);
        data.setHasHeartRate(true);
        // The 150 and 200 passed here appear as the calories in the plan table and the actual
        // table.
        PlanCompletion run = new PlanCompletion(instance, instance, new Date(when), route, data, null, "Custom", null,
                null, 150, 200, 0, 0, 0, 0, 0, false, FBPost.NO, null, null, true);
        for (int i = 0; i < CODES.length; i++) {
            run.addStage(new StageCompletion(metres[i], millis[i], CODES[i], types[i], false, 0));
            Location fix = new Location("gps");
            // Each stage adds one fix 0.01 degrees further north and 0.02 further west, so the
            // five points span latitudes 51.50 to 51.54 and longitudes -0.12 to -0.20. Data points
            // fall 60000 ms apart, with pace 8 + i and heart rate 120 + 10i.
            fix.setLatitude(51.50 + i * 0.01);
            fix.setLongitude(-0.12 - i * 0.02);
            route.addLocation(new RecordedLocation(fix, 0, CODES[i]));
            data.getDataPoints().add(new DataPoint(i * 60000L, metres[i], 8 + i, 120 + 10 * i, CODES[i]));
        }
        RunDatabase db = new RunDatabase(Host.app());
        long id = db.saveCompletion(run);
        // Without a link, the run is handed to the current account. With a link, it gets short and
        // long links and is saved as seen under ACCOUNT.
        if (link == null) {
            db.assignCompletionsToUser();
        } else {
            run.setBitly(link);
            run.setLonglink("http://runs.example/r/" + id);
            run.setSeen(true);
            db.saveSeenState(run, ACCOUNT);
        }
        return id;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume, and the idle call then runs
        // the work those steps posted to the main looper.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.idle();
        return activity;
    }

    static PlanHistory planHistory(long id) {
        return start(PlanHistory.class, new Intent(Host.app(), PlanHistory.class).putExtra("plancompletionid", id));
    }

    /**
     * Reads a TableLayout as one label=value line per row. This relies on each row's first two
     * children being the label and value text views.
     */
    static String rows(Activity screen, int tableId) {
        TableLayout table = screen.findViewById(tableId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            text.append(((TextView) row.getChildAt(0)).getText()).append('=')
                    .append(((TextView) row.getChildAt(1)).getText()).append('\n');
        }
        return text.toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Shares go out wrapped in a chooser. This checks both actions and returns the inner SEND
     * intent so its text can be compared.
     */
    static Intent shared(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Host.idle();
    }

    @Test
    public void statsTabListsRunsNewestFirstWithTotalsAndOpensOne() throws Exception {
        // The later date sorts first, so the second run is row 0. Each run counts 2.74 miles,
        // giving a total of 5.48. The lifetime figure adds all five stages of both runs: 2 × 5209
        // = 10418 m, or 6.47 miles.
        saveRun("C25K13-1", 1000000L, null);
        long newest = saveRun("C25K13-2", 2000000L, null);
        Activity open = Host.launch();
        ((TabHost) open.findViewById(R.id.tabhost)).setCurrentTabByTag("STATS");
        Host.idle();
        History history = (History) ((ActivityGroup) open).getLocalActivityManager().getActivity("STATS");
        ListView list = history.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Week 9 Day 2", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText());
        assertEquals("Distance: 2.74 miles Pace: 08:01 min/mile",
                ((TextView) list.getChildAt(0).findViewById(R.id.row_summary_text_summary)).getText().toString());
        assertEquals("5.48 miles", text(history, R.id.total));
        assertEquals("6.47 miles", text(history, R.id.lifetime));

        // Tapping the first row must start PlanHistory with that row's completion id.
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(open).getNextStartedActivity();
        assertEquals(PlanHistory.class.getName(), opened.getComponent().getClassName());
        assertEquals(newest, opened.getLongExtra("plancompletionid", 0));
    }

    @Test
    public void deleteMarksTheRunForTheServerAndSyncCompleteReloads() {
        new SyncHelper(Host.app()).setAccount(ACCOUNT);
        long id = saveRun("C25K13-1", 1000000L, null);
        saveRun("C25K13-2", 2000000L, null);
        History history = start(History.class, new Intent(Host.app(), History.class));
        ListView list = history.getListView();
        // Row 1 is the older run, id. The context menu's first item asks for deletion, and the
        // positive button confirms it.
        history.openContextMenu(list.getChildAt(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        // The row leaves the list, but the record stays in the database flagged as deleted. A
        // SyncService start for the account must follow.
        assertEquals(1, list.getCount());
        boolean marked = false;
        for (PlanCompletion run : new RunDatabase(history).loadCompletionsForUserSince(ACCOUNT, 0)) {
            marked |= run.getCompletionId() == id && run.isDeleted();
        }
        assertTrue(marked);
        Intent sync = shadowOf(Host.app()).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(ACCOUNT, sync.getStringExtra("account"));

        // A run that arrives as synced, plus the SYNC_COMPLETE broadcast, must make the list
        // reload: two rows again, with the new, latest run at the top.
        saveRun("C25K13-3", 3000000L, "http://bit.ly/x");
        history.sendBroadcast(new Intent("com.taltarex.companion.SYNC_COMPLETE"));
        Host.idle();
        assertEquals(2, list.getCount());
        assertEquals("Week 9 Day 3", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void runDetailShowsTablesAndSavesNotesOnPause() {
        long id = saveRun("C25K13-1", 1000000L, null);
        ActivityController<PlanHistory> controller = Robolectric.buildActivity(PlanHistory.class,
                new Intent(Host.app(), PlanHistory.class).putExtra("plancompletionid", id)).setup();
        PlanHistory screen = controller.get();
        assertEquals("Week 9 Day 1", text(screen, R.id.history_plan_name));
        // The summary and plan table use the 22:00 run figures, so 22 minutes over 2.74 miles is
        // about 08:01 per mile. The fastest interval is the 2000 m stage in 9 minutes, 9 / 1.243 =
        // 7.24 min/mile or 07:14, and it is also the longest at 1.24 miles. The actual table uses
        // all five stages: 28:00 over 3.24 miles gives 08:38.
        assertEquals("2.74 miles --  22:00", text(screen, R.id.history_summary));
        assertEquals("Overall Pace=08:01 min/mile\nOverall Distance=2.74 miles\nTime=22:00\n"
                + "Fastest Interval=07:14 min/mile\nLongest Interval=1.24 miles\nNotes=\nCalories=150\n",
                rows(screen, R.id.history_plan_table));
        assertEquals("Overall Pace=08:38 min/mile\nOverall Distance=3.24 miles\nTime=28:00\nCalories=200\n",
                rows(screen, R.id.history_actual_table));

        // Row 5 of the plan table holds the editable notes. Pausing the activity must write them
        // to the database with no separate save action.
        TableLayout plan = screen.findViewById(R.id.history_plan_table);
        ((EditText) plan.getChildAt(5).findViewById(R.id.value)).setText("Windy");
        controller.pause();
        assertEquals("Windy", new RunDatabase(screen).loadCompletion(id).getNotes());
    }

    @Test
    public void privacyAndDistanceEntriesAreSaved() {
        long id = saveRun("C25K13-1", 1000000L, null);
        PlanHistory screen = planHistory(id);
        shadowOf(screen).clickMenuItem(R.id.menu_privacy_settings);
        // Each spinner position is set from the level's number, and OK then saves both choices.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_plan_privacy)).setSelection(PrivacyMode.FRIENDS.getLevel());
        Host.idle();
        ((Spinner) dialog.findViewById(R.id.spinner_map_privacy)).setSelection(PrivacyMode.ONLYME.getLevel());
        click(dialog, R.id.notification_ok);

        shadowOf(screen).clickMenuItem(R.id.menu_enter_distance);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.notification_total)).setText("3");
        ((EditText) dialog.findViewById(R.id.notification_from)).setText("0.5");
        ((EditText) dialog.findViewById(R.id.history_calories)).setText("321");
        click(dialog, R.id.notification_ok);

        PlanCompletion saved = new RunDatabase(screen).loadCompletion(id);
        assertEquals(PrivacyMode.FRIENDS, saved.getPlanPrivacy());
        assertEquals(PrivacyMode.ONLYME, saved.getMapPrivacy());
        assertEquals(3 * 1609, saved.getRunDistance(), 0.5);
        assertEquals(3.5 * 1609, saved.getTotalDistance(), 0.5);
        assertEquals(321, saved.getCalories().getTotalCals());
        assertEquals("3.00 miles --  22:00", text(screen, R.id.history_summary));
    }

    @Test
    public void sharesAsTextAndOnFacebookAfterWideningPrivacy() {
        SyncHelper sync = new SyncHelper(Host.app());
        sync.setAccount(ACCOUNT);
        // With plan privacy at ONLYME, the run is first shared as text with its short link. The
        // Facebook share then asks to widen privacy.
        sync.setPlanPrivacy(PrivacyMode.ONLYME);
        long id = saveRun("C25K13-1", 1000000L, "http://bit.ly/abc");
        PlanHistory screen = planHistory(id);
        shadowOf(screen).clickMenuItem(R.id.menu_share_workout);
        assertEquals("I completed Week 9 Day 1 (2.74 miles), in 22:00, pace 08:01 min/mile, with @PaceTrackerApp http://bit.ly/abc",
                shared(screen).getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.menu_share_fb);
        // Accepting the prompt raises plan privacy to ANYONEWITHLINK, and the share then carries
        // the long link rather than the short one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(PrivacyMode.ANYONEWITHLINK, screen.plan.getPlanPrivacy());
        assertEquals("http://runs.example/r/" + id, shared(screen).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void uploadSignsInFirstThenSyncsAndShowsTheLink() {
        long id = saveRun("C25K13-1", 1000000L, null);
        PlanHistory screen = planHistory(id);
        // With no account set, upload starts the account list instead of a sync.
        shadowOf(screen).clickMenuItem(R.id.menu_upload);
        assertEquals(AccountList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        new SyncHelper(Host.app()).setAccount(ACCOUNT);
        shadowOf(screen).clickMenuItem(R.id.menu_upload);
        assertEquals(ACCOUNT, shadowOf(Host.app()).getNextStartedService().getStringExtra("account"));
        PlanCompletion run = new RunDatabase(screen).loadCompletion(id);
        // Gives the stored run the links a finished sync leaves, then broadcasts success. The
        // description must show the short link, with a span whose URL ends in the URL-encoded long
        // link.
        run.setBitly("http://bit.ly/up");
        run.setLonglink("http://runs.example/r/up");
        new RunDatabase(screen).saveSeenState(run, ACCOUNT);
        screen.sendBroadcast(new Intent("com.taltarex.companion.SYNC_COMPLETE").putExtra("result", true));
        Host.idle();
        TextView link = screen.findViewById(R.id.plan_description);
        assertEquals("http://bit.ly/up", link.getText().toString());
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertTrue(spans[0].getURL().endsWith("&destination=http%3A%2F%2Fruns.example%2Fr%2Fup"));
    }

    @Test
    public void mfpResendPostsTheRunToTheDiary() throws Exception {
        // The stub server's address reaches the app through the server.url property. The finally
        // block stops the server and clears the property so later tests do not see it.
        System.setProperty("server.url", SyncServer.start());
        try {
            PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("mfp_access", "tok").commit();
            PlanHistory screen = planHistory(saveRun("C25K13-1", 1000000L, null));
            shadowOf(screen).clickMenuItem(R.id.menu_sync_mfp);
            List<SyncServer.Received> posts = SyncServer.received("/client_api/json/1.0.0");
            // The diary post happens off the test thread, so this polls for up to 200 × 100 ms,
            // about 20 seconds, before reading the first request.
            for (int i = 0; i < 200 && posts.isEmpty(); i++) {
                Thread.sleep(100);
                posts = SyncServer.received("/client_api/json/1.0.0");
            }
            String post = posts.get(0).text();
            assertTrue(post, post.contains("\"access_token\":\"tok\""));
            // The posted figures cover the whole run: 5209 m sent as 5.209, 1680000 ms, and the
            // 200 calories given to saveRun.
            assertTrue(post, post.contains("\"distance\":5.209,\"duration\":1680000.0,\"energy_expended\":200"));
        } finally {
            SyncServer.stop();
            System.clearProperty("server.url");
        }
    }

    @Test
    public void ratingPromptAfterTheChosenPlanOpensTheStore() {
        long id = saveRun("C25K13-1", 1000000L, null);
        // The newRun extra makes the screen show the rating prompt when it opens. The assertions
        // expect the rating_remind button to open the store page and set ratingDone.
        PlanHistory screen = start(PlanHistory.class, new Intent(Host.app(), PlanHistory.class)
                .putExtra("plancompletionid", id).putExtra("newRun", true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog, R.id.rating_remind);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=com.taltarex.companion", store.getDataString());
        assertTrue(screen.getPrefs().getBoolean("ratingDone", false));
    }

    @Test
    public void graphScreenDrawsPaceAndHeartRateFromTheSavedRecord() {
        PlanHistory history = planHistory(saveRun("C25K13-1", 1000000L, null));
        history.findViewById(R.id.row_graph).performClick();
        // The row click only starts GraphScreen, so its intent is replayed here to build that
        // screen.
        GraphScreen screen = start(GraphScreen.class, shadowOf(history).getNextStartedActivity());
        XYPlot plot = (XYPlot) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Heart Rate / Pace", plot.getTitle());
        StringBuilder series = new StringBuilder();
        for (XYSeries line : plot.getSeriesSet()) {
            // Samples the first and fifth point of each series and the fifth x value. The expected
            // 100 and 0 show each line scaled so that pace 8 to 12 and heart rate 120 to 160 fill
            // 0 to 100, and the last x is 4 × 60000 = 240000 ms.
            series.append(line.getTitle()).append(' ').append(line.getY(0).intValue()).append(' ')
                    .append(line.getY(4).intValue()).append(' ').append(line.getX(4)).append(';');
        }
        // The fastest pace and the lowest heart rate come first; x runs in ms from the first point.
        assertEquals("Pace 100 0 240000;Heart Rate 0 100 240000;", series.toString());
    }

    @Test
    public void mapScreenDrawsTheRoutePerStageColourAndZoomsToIt() {
        PlanHistory history = planHistory(saveRun("C25K13-1", 1000000L, null));
        shadowOf(history).clickMenuItem(R.id.menu_show_map);
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(MapScreen.class.getName(), intent.getComponent().getClassName());
        MapScreen screen = start(MapScreen.class, intent);
        GoogleMap map = ((MapView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getMap();
        StringBuilder lines = new StringBuilder();
        for (Polyline line : map.getPolylines()) {
            lines.append(line.getPoints().size()).append(line.getColor() == Color.YELLOW ? "Y "
                    : line.getColor() == Color.RED ? "R " : line.getColor() == Color.BLUE ? "B " : "? ");
        }
        // There is one polyline per stage, in saving order: the first four hold two points each
        // and the last holds one. Warm-up and cool-down draw yellow, runs red and the walk blue.
        assertEquals("2Y 2R 2B 2R 1Y ", lines.toString());
        // The camera bounds must cover exactly the five saved fixes, from 51.50, -0.20 to 51.54,
        // -0.12.
        LatLngBounds bounds = map.getCameraBounds();
        assertEquals(new LatLng(51.50, -0.20), bounds.southwest);
        assertEquals(new LatLng(51.54, -0.12), bounds.northeast);
    }

    @Test
    public void distanceEntryWithEmptyCaloriesKeepsThem() {
        long id = saveRun("C25K13-1", 1000000L, null);
        PlanHistory screen = planHistory(id);
        shadowOf(screen).clickMenuItem(R.id.menu_enter_distance);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.notification_total)).setText("3");
        ((EditText) dialog.findViewById(R.id.history_calories)).setText("");
        click(dialog, R.id.notification_ok);
        PlanCompletion saved = new RunDatabase(screen).loadCompletion(id);
        assertEquals(3 * 1609, saved.getRunDistance(), 0.5);
        assertEquals(200, saved.getCalories().getTotalCals());
    }
}
