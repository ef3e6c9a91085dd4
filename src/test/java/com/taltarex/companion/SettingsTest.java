/*
 * Robolectric tests for the settings screen ConfigActivity and its neighbours. Rows of its
 * ListView are found by preference object or title, clicked, and the resulting dialogs, stored
 * preference values and started activities are checked. Other tests cover the pace preference's
 * unit conversion, the manifest's backup agent and its helpers, and how the RunTempo screen saves
 * its bpm fields on pause.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupHelper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.taltarex.companion.announce.AnnouncePrefActivity;
import com.taltarex.companion.hrm.CaloriePrefActivity;
import com.taltarex.companion.hrm.HrmPairActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by open and kept so a test can drive the lifecycle afterwards, such as the pause that
     * asks for a backup.
     */
    private ActivityController<ConfigActivity> controller;

    /** The settings screen as the main menu's Settings button opens it. */
    private ConfigActivity open() {
        controller = Robolectric.buildActivity(ConfigActivity.class,
                new Intent(Host.app(), ConfigActivity.class)).setup();
        Host.idle();
        return controller.get();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /** Taps the row of the list that shows this preference. */
    private static void tap(ConfigActivity config, Preference pref) {
        ListView list = config.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compared by identity, so the row found is the exact Preference object passed in.
            if (list.getAdapter().getItem(i) == pref) {
                // A fresh row view from the adapter is clicked, with the position also given as
                // the row id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Host.idle();
                return;
            }
        }
        // Reached when the preference is not a row of this list, for example when it sits on a
        // nested screen.
        throw new AssertionError("no row for " + pref.getKey());
    }

    private static Preference titled(ConfigActivity config, String title) {
        for (int i = 0; i < config.getListView().getAdapter().getCount(); i++) {
            Object item = config.getListView().getAdapter().getItem(i);
            // The first preference whose title text equals the given one is returned.
            // String.valueOf turns a null title into a string, so it can be compared without
            // throwing.
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                return (Preference) item;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void settingsHoldTheKeysTheAppReadsWithValuesItParses() {
        ConfigActivity config = open();
        for (String key : new String[] {"paceMode", "showCals", "fullScreen", "portrait", "gps",
                "filtermode", "strict", "countdown", "vibrate", "alarmPaceEnabled", "intervalStat",
                "warmupAnnouncements", "gpsSignal", "duckVolume", "volumeTweak", "shuffle"}) {
            // Each of these keys must be a checkbox, so the value it stores is a boolean.
            assertTrue(key, config.findPreference(key) instanceof CheckBoxPreference);
        }
        assertTrue(config.findPreference("alarmPace") instanceof PacePreference);
        for (CharSequence v : ((ListPreference) config.findPreference("units")).getEntryValues()) {
            // A value that does not parse throws, and that exception fails the test.
            Integer.parseInt(v.toString());
        }
        for (CharSequence v : ((ListPreference) config.findPreference("periodicUpdate")).getEntryValues()) {
            Long.parseLong(v.toString());
        }
        for (CharSequence v : ((ListPreference) config.findPreference("openMode")).getEntryValues()) {
            OpenMode.valueOf(v.toString());
        }
        for (String key : new String[] {"defaultPlanPrivacyString", "defaultMapPrivacyString"}) {
            ListPreference privacy = (ListPreference) config.findPreference(key);
            // The privacy lists hold exactly one value per PrivacyMode constant, and each one must
            // name a constant.
            assertEquals(PrivacyMode.values().length, privacy.getEntryValues().length);
            for (CharSequence v : privacy.getEntryValues()) {
                PrivacyMode.valueOf(v.toString());
            }
        }
    }

    @Test
    public void paceAlarmWarnsAndCancelUnchecksIt() {
        ConfigActivity config = open();
        // Tapping the checkbox stores the alarm as on and shows the warning dialog.
        tap(config, config.alarmPaceCheckBox);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pace Alarm", shadowOf(warning).getTitle().toString());
        assertTrue(prefs().getBoolean("alarmPaceEnabled", false));
        // Cancel reverts both the checkbox and the stored value.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(config.alarmPaceCheckBox.isChecked());
        assertFalse(prefs().getBoolean("alarmPaceEnabled", true));
    }

    /** Sets the pace dialog's picker to m:s and presses OK. */
    private static void setPace(ConfigActivity config, PacePreference pace, int m, int s) {
        tap(config, pace);
        AlertDialog dialog = (AlertDialog) pace.getDialog();
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        // The picker's hour and minute fields stand for pace minutes and seconds.
        picker.setHour(m);
        picker.setMinute(s);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void pacePreferenceStoresMinutesPerMileInEitherUnit() {
        prefs().edit().putBoolean("alarmPaceEnabled", true).commit();
        ConfigActivity config = open();
        PacePreference pace = (PacePreference) config.findPreference("alarmPace");
        setPace(config, pace, 8, 30);
        // 8:30 in miles is stored as 8.5 minutes per mile.
        assertEquals(8.5f, prefs().getFloat("alarmPace", 0), 0.001f);

        // Units "1" switches the screen to kilometres, as the title checked below shows.
        prefs().edit().putString("units", "1").commit();
        setPace(config, pace, 5, 0);
        assertEquals("Minimum Pace (min/km)", String.valueOf(pace.getTitle()));
        // 5:00 per km is stored per mile: 5 × 1.609 = 8.045.
        assertEquals(5 * 1.609f, prefs().getFloat("alarmPace", 0), 0.001f);
    }

    @Test
    public void entriesOpenTheirSettingsScreens() {
        ConfigActivity config = open();
        Object[][] entries = {
                {"Spoken statistics", AnnouncePrefActivity.class},
                {"RunTempo settings", RTConfig.class},
                {"Heart rate monitor", HrmPairActivity.class},
                {"Calorie settings", CaloriePrefActivity.class}};
        for (Object[] entry : entries) {
            // Each title must start its activity, and that activity must set up with a visible
            // window.
            tap(config, titled(config, (String) entry[0]));
            Intent intent = shadowOf(config).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            assertTrue(Robolectric.buildActivity(((Class<?>) entry[1]).asSubclass(android.app.Activity.class), intent)
                    .setup().get().getWindow().getDecorView().isShown());
        }
    }

    @Test
    public void backupAgentCoversThePrefFilesAndSettingsAskForBackup() throws Exception {
        // The manifest must name the app's own BackupManager class as its backup agent.
        assertEquals(BackupManager.class.getName(), Host.app().getApplicationInfo().backupAgentName);
        BackupManager agent = Robolectric.buildBackupAgent(BackupManager.class).create().get();
        // The dispatcher's private mHelpers map, keyed by helper name, is read through reflection.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        assertTrue(helpers.containsKey(PreferenceManager.getDefaultSharedPreferencesName(Host.app())));
        assertTrue(helpers.containsKey("Purchase")); // the Purchase screen's getPreferences file

        open();
        // Pausing the settings screen must flag the backup data as changed.
        controller.pause();
        ShadowBackupManager backup = shadowOf(new android.app.backup.BackupManager(Host.app()));
        assertTrue(backup.isDataChanged());
    }

    @Test
    public void runTempoKeepsTheStoredBpmForAnEmptyField() {
        // A stored run value of 150 should survive a run field left empty.
        prefs().edit().putInt("runBpm", 150).commit();
        ActivityController<RTConfig> tempo = Robolectric.buildActivity(RTConfig.class).setup();
        ((TextView) tempo.get().findViewById(R.id.bpmRun)).setText("");
        ((TextView) tempo.get().findViewById(R.id.bpmWalk)).setText("130");
        // Pausing saves the fields: the empty run field keeps 150, and the walk field's 130 is
        // stored.
        tempo.pause();
        assertEquals(150, prefs().getInt("runBpm", 0));
        assertEquals(130, prefs().getInt("walkBpm", 0));
    }
}
