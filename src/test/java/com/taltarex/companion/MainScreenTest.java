/*
 * Drives the launcher screen OpenScreen under Robolectric and checks where each control leads.
 * open() starts the activity, waits for its startup database task, and drains the activities that
 * startup launched into the startup list. After that, click sees only what a click starts. The
 * Music provider stands in for MediaStore so the music spinner and RunService read a known
 * playlist and album. Dialogs are found by title through shown, and started activities are
 * compared by class name through target.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taltarex.companion.mfp.MfpActivity;
import com.taltarex.companion.music.LocalTrackPlayer;
import com.taltarex.companion.server.AccountList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** MediaStore as the music spinner and the players read it: one playlist, one album. */
    public static class Music extends ContentProvider {
        /**
         * Every URI queried is recorded, so a test can check which playlist's members a player
         * asked for. The list is static and must be cleared before use.
         */
        static final List<Uri> queried = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            queried.add(uri);
            MatrixCursor c = new MatrixCursor(cols);
            // The column names come from the caller; only the row values are fixed here. Playlist
            // 7 and album 3 each return one row.
            if (uri.equals(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI)) {
                c.addRow(new Object[] {7L, "Morning run"});
            } else if (uri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI)) {
                c.addRow(new Object[] {3L, "Road songs"});
            } else {
                // Any other URI, such as a playlist's members, gets a single track row with id,
                // title and file path.
                c.addRow(new Object[] {11L, "Track one", "/sdcard/one.mp3"});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private RunService service;
    private ActivityController<OpenScreen> controller;
    /**
     * Class names of the activities started during open(), kept apart from those started by
     * clicks.
     */
    private final List<String> startup = new ArrayList<>();
    private OpenScreen screen;

    @Before
    public void setUp() {
        service = Host.runService();
    }

    /**
     * Starts the main screen as the launcher does and lets its startup task finish (it runs on a
     * real thread and holds the app's database lock), then clears what the startup opened.
     */
    private OpenScreen open() throws InterruptedException {
        controller = Robolectric.buildActivity(OpenScreen.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), OpenScreen.class)).setup();
        screen = controller.get();
        // Polls for up to 1000 rounds of 10 ms (about ten seconds). Each round idles the main
        // looper so the task's main-thread steps can run, and the loop ends as soon as the task
        // reports FINISHED.
        for (int i = 0; i < 1000 && screen.dbTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Host.idle();
            Thread.sleep(10);
        }
        Host.idle();
        assertEquals(AsyncTask.Status.FINISHED, screen.dbTask.getStatus());
        // Draining here means a later getNextStartedActivity returns only what the test itself
        // triggered.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            startup.add(target(i));
        }
        return screen;
    }

    /**
     * Returns the first activity started after the click and looper idle, or null when the click
     * only showed a dialog.
     */
    private Intent click(View v) {
        v.performClick();
        Host.idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static AlertDialog shown(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matches only AlertDialogs that are still showing, so a dismissed dialog with the
            // same title is skipped.
            if (d instanceof AlertDialog && d.isShowing() && title.equals(shadowOf((AlertDialog) d).getTitle().toString())) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    private static String target(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void menuButtonsOpenTheirScreens() throws Exception {
        open();
        // The buttons keep their layout names. stopButton opens Purchase with the select extra
        // set, while resetButton opens Purchase without asserting it.
        Intent select = click(screen.stopButton);
        assertEquals(Purchase.class.getName(), target(select));
        assertTrue(select.getBooleanExtra("select", false));
        assertEquals(Purchase.class.getName(), target(click(screen.resetButton)));
        assertEquals(CustomRun.class.getName(), target(click(screen.pauseButton)));
        assertEquals(ConfigActivity.class.getName(), target(click(screen.settingsButton)));
        assertEquals(AccountList.class.getName(), target(click(screen.lapButton)));
        assertEquals(MfpActivity.class.getName(), target(click(screen.rightImage)));
    }

    @Test
    public void helpDialogOffersFaqMailAndAbout() throws Exception {
        open();
        // Read up front so the mail body can be checked against the same id.
        String id = LicenseUtils.getDeviceId(screen);

        click(screen.saveButton);
        // Item 0 is the FAQ web page, item 1 the support mail, item 2 the about page.
        shadowOf(shown("How can we help:")).clickOnItem(0);
        Intent faq = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("http", faq.getData().getScheme());

        click(screen.saveButton);
        shadowOf(shown("How can we help:")).clickOnItem(1);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device ID: " + id));

        click(screen.saveButton);
        shadowOf(shown("How can we help:")).clickOnItem(2);
        Intent about = shadowOf(screen).getNextStartedActivity();
        // The about intent is built into a real activity so its rendered text can be checked.
        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(shadowOf(page.getWindow().getDecorView()).innerText().contains("Version"));
    }

    @Test
    public void optionsMenuShowsDeviceId() throws Exception {
        open();
        Menu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Index 1 of the options menu is expected to be the device id entry.
        MenuItem item = menu.getItem(1);
        assertEquals("Get Device ID", item.getTitle().toString());
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Host.idle();
        assertEquals(LicenseUtils.getDeviceId(screen), shadowOf(shown("Device ID")).getMessage().toString());
    }

    @Test
    public void startAsksWeightInKgOrLbThenOpensChooser() throws Exception {
        open();
        // With no weight stored, Start starts nothing and shows the weight dialog instead.
        assertEquals(null, click(screen.startButton));
        AlertDialog real = shown("Calorie Counter");
        TextView kg = real.findViewById(R.id.editTextWeight);
        TextView lb = real.findViewById(R.id.editTextWeightLb);
        kg.setText("70");
        // Typing in one field rewrites the other to one decimal: 70 kg gives 154.3 lb, and then
        // 220 lb gives 99.8 kg.
        assertEquals("154.3", lb.getText().toString());
        lb.setText("220");
        assertEquals("99.8", kg.getText().toString());
        Intent chooser = click(real.findViewById(R.id.buttonSaveWeight));
        // The saved weight is the kg value after the last edit, 99.8, not the 70 first typed.
        assertEquals(99.8f, screen.getPrefs().getFloat("weight", 0), 0.001f);
        assertEquals(PlanChooserScreen.class.getName(), target(chooser));
        assertEquals(screen.getPrefs().getLong("program", 0), chooser.getLongExtra("program", -1));
        // with a weight stored, Start goes straight to the chooser
        assertEquals(PlanChooserScreen.class.getName(), target(click(screen.startButton)));
    }

    @Test
    public void musicSpinnerListsPlayersPlaylistsAlbumsAndRunServicePlaysTheChoice() throws Exception {
        Music.queried.clear();
        Robolectric.setupContentProvider(Music.class, MediaStore.AUTHORITY);
        // Two media-button receivers with the same label are registered, and the expected list
        // holds a single external player entry.
        for (String pkg : new String[] {"com.example.player", "com.netflix.mediaclient"}) {
            ResolveInfo player = new ResolveInfo();
            player.activityInfo = new ActivityInfo();
            player.activityInfo.packageName = pkg;
            player.activityInfo.name = pkg + ".MediaReceiver";
            player.nonLocalizedLabel = "Player";
            shadowOf(Host.app().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), player);
        }
        open();
        Spinner spinner = screen.findViewById(R.id.spinner1);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            shown.add(((ScreenKey) spinner.getItemAtPosition(i)).value);
        }
        // The first entry is the fixed no-music choice, followed by the player, then playlist 7
        // and album 3 from the Music provider.
        assertEquals(List.of("<External player / No music>", "External player: Player",
                "Morning run", "Road songs"), shown);

        // Position 2 is the playlist "Morning run" with id 7. Pausing stores the choice as
        // "play:7".
        spinner.setSelection(2);
        controller.pause();
        assertEquals("play:7", PreferenceManager.getDefaultSharedPreferences(Host.app())
                .getString("playlistString", null));
        // Resuming must restore the spinner to the stored choice.
        controller.resume();
        assertEquals(2, spinner.getSelectedItemPosition());
        // The service reads the same preference, picks a local player, and queries the members of
        // playlist 7.
        service.initialise();
        assertTrue(service.getTempoSource() instanceof LocalTrackPlayer);
        assertTrue(Music.queried.contains(MediaStore.Audio.Playlists.Members.getContentUri("external", 7)));
    }

    @Test
    public void gpsOffOffersLocationSettings() throws Exception {
        // With GPS off, startup shows the location dialog, whose positive button opens the system
        // location settings.
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        shown("Change settings").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void runInProgressReopensRunScreen() throws Exception {
        // A service already in STARTED makes startup reopen the run screen, so it is found among
        // the startup launches.
        service.setStatus(RunServiceStatus.STARTED);
        open();
        assertTrue(startup.contains(RunScreen.class.getName()));
    }

    @Test
    public void flipperTurnsWhileShownAndStopsWhenNot() throws Exception {
        open();
        // startup was held for the sign-in offer; it finishes when the user comes back
        controller.pause().stop().restart().start().resume();
        Host.idle();
        ViewFlipper flipper = screen.findViewById(R.id.myFlipper);
        assertEquals(0, flipper.getDisplayedChild());
        // Eight seconds on the main looper are expected to turn the flipper by exactly one child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(1, flipper.getDisplayedChild());

        // Android hides a stopped activity's window (Robolectric's stop leaves it shown)
        View window = screen.getWindow().getDecorView();
        controller.pause().stop();
        window.setVisibility(View.INVISIBLE);
        int stopped = flipper.getDisplayedChild();
        // Two eight-second waits while hidden must both leave the flipper where it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(stopped, flipper.getDisplayedChild());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(stopped, flipper.getDisplayedChild());
        window.setVisibility(View.VISIBLE);
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Once shown again, the flipper resumes turning within eight seconds.
        assertNotEquals(stopped, flipper.getDisplayedChild());
    }
}
