/*
 * Checks, against a Robolectric app and its RunDatabase, the rules that the history screens depend
 * on. Most tests build a two-stage run with run(), save and reload it through saveCompletion and
 * loadCompletion, and compare the reloaded figures, privacy levels or seen flag.
 * paceTimeAndDistanceFormats instead drives RunFormatter under the unit and pace-mode preferences
 * that formatter() writes.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.taltarex.companion.sync.SyncHelper;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules History and PlanHistory rest on: totals, pace/time formatting, privacy levels, seen state. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

    /**
     * Builds an unsaved run with two stages: a 400 m, 3-minute warm-up and a 1609 m, 8-minute run.
     * The when argument sets its date, so two saved runs can differ.
     */
    static PlanCompletion run(long when) {
        PlanCompletion run = new PlanCompletion("C25K13-1", "C25K13-1", new Date(when), null, null, null, "Custom",
                null, null, 0, 0, 0, 0, 0, 0, 0, false, FBPost.NO, null, null, true);
        run.addStage(new StageCompletion(400, 180000, "WU", PlanStageType.WARM_UP, false, 0));
        run.addStage(new StageCompletion(1609, 480000, "1", PlanStageType.RUN, false, 0));
        return run;
    }

    /**
     * Writes the units and paceMode preferences with commit before the RunFormatter is built, so
     * the new formatter reads them. In the assertions below, units "0" gives miles and "1" gives
     * kilometres, and true turns pace into speed.
     */
    static RunFormatter formatter(String units, boolean speed) {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("units", units).putBoolean("paceMode", speed).commit();
        return new RunFormatter(Host.app());
    }

    @Test
    public void stagesMakeTheTotalsButTypedFiguresSurviveTheSave() {
        RunDatabase db = new RunDatabase(Host.app());
        // Totals come from the stages. Run distance and time count only the RUN stage (1609 m,
        // 480000 ms), while the totals add the warm-up: 400 + 1609 = 2009 m and 180000 + 480000 =
        // 660000 ms.
        PlanCompletion staged = db.loadCompletion(db.saveCompletion(run(1000)));
        assertEquals(1609, staged.getRunDistance(), 0.1);
        assertEquals(480000, staged.getRunTime());
        assertEquals(2009, staged.getTotalDistance(), 0.1);
        assertEquals(660000, staged.getTotalTime());

        PlanCompletion typed = run(2000);
        // Figures set by hand replace the stage sums and must come back unchanged after the save
        // and reload.
        typed.setRunDistance(5000);
        typed.setTotalDistance(6000);
        typed.setRunTime(1500000);
        typed.setTotalTime(1800000);
        typed = db.loadCompletion(db.saveCompletion(typed));
        assertEquals(5000, typed.getRunDistance(), 0.1);
        assertEquals(6000, typed.getTotalDistance(), 0.1);
        assertEquals(1500000, typed.getRunTime());
    }

    @Test
    public void paceTimeAndDistanceFormats() {
        // Negative values keep their sign, and an hour or more adds an hours field: 3725000 ms is
        // 1 h 2 min 5 s.
        assertEquals("-01:05", RunFormatter.formatSignedMillis(-65000));
        assertEquals("1:02:05", RunFormatter.formatSignedMillis(3725000));
        RunFormatter miles = formatter("0", false);
        // Pace is in minutes per mile, so 8.5 shows as 08:30, and zero shows a placeholder, as a
        // zero distance does. 5000 m is 5000 / 1609.344 = 3.107, shown as 3.11 miles.
        assertEquals("08:30", miles.formatPace(8.5));
        assertEquals("--:--", miles.formatPace(0));
        assertEquals("3.11", miles.formatDistance(5000));
        assertEquals("---", miles.formatDistance(0));
        assertEquals(3725000, miles.parseDuration("1:02:05"));
        // Text that is not a number parses to a distance of zero.
        assertEquals(0, miles.parseDistance("x"), 0);
        RunFormatter km = formatter("1", false);
        // In kilometres the same 8.5 min/mile becomes 8.5 / 1.609344 = 5.28 min/km, shown as
        // 05:16. A typed 3 parses to 3000 m.
        assertEquals("05:16 min/km", km.formatPace(8.5) + " " + km.getPaceUnitName());
        assertEquals("5.00 km", km.formatDistance(5000) + " " + km.getDistanceUnitName());
        assertEquals(3000, km.parseDistance("3"), 0);
        // In speed mode a pace of 8 min/mile becomes 60 / 8 = 7.5 mph, or 7.5 × 1.609 = 12.07,
        // shown as 12.1 kph.
        assertEquals("7.5 mph", formatter("0", true).formatPace(8) + " " + formatter("0", true).getPaceUnitName());
        assertEquals("12.1 kph", formatter("1", true).formatPace(8) + " " + formatter("1", true).getPaceUnitName());
    }

    @Test
    public void privacyLevelsAreStoredAndReadAsInts() {
        RunDatabase db = new RunDatabase(Host.app());
        PlanCompletion chosen = run(1000);
        chosen.setPlanPrivacy(PrivacyMode.FRIENDS);
        chosen.setMapPrivacy(PrivacyMode.ONLYME);
        chosen = db.loadCompletion(db.saveCompletion(chosen));
        assertEquals(PrivacyMode.FRIENDS, chosen.getPlanPrivacy());
        assertEquals(PrivacyMode.ONLYME, chosen.getMapPrivacy());

        // A run saved before any setting takes the defaults that migratePrivacySettings writes.
        long unset = db.saveCompletion(run(2000));
        assertEquals(PrivacyMode.PUBLIC, db.loadCompletion(unset).getPlanPrivacy());
        assertEquals(PrivacyMode.ANYONEWITHLINK, db.loadCompletion(unset).getMapPrivacy());

        // Signing in hands the unlinked runs to the account, stamped for upload, with the user's
        // current levels.
        SyncHelper sync = new SyncHelper(Host.app());
        sync.setPlanPrivacy(PrivacyMode.SIGNEDINPUBLIC);
        sync.setMapPrivacy(PrivacyMode.SIGNEDINWITHLINK);
        sync.setAccount("runner@example.com");
        // The run that was saved without levels now takes the levels set on SyncHelper, and its
        // highwater rises above zero.
        db.assignCompletionsToUser();
        assertEquals(PrivacyMode.SIGNEDINPUBLIC, db.loadCompletion(unset).getPlanPrivacy());
        assertEquals(PrivacyMode.SIGNEDINWITHLINK, db.loadCompletion(unset).getMapPrivacy());
        assertTrue(db.loadCompletion(unset).getHighwater() > 0);
    }

    @Test
    public void seenStateIsSavedBothWays() {
        RunDatabase db = new RunDatabase(Host.app());
        PlanCompletion run = run(1000);
        db.saveCompletion(run);
        // The first call stores the seen flag as false, the value the run was built with. The
        // second call must change the stored flag to true, so the one method covers both
        // directions.
        db.saveSeenState(run, "runner@example.com");
        assertFalse(db.loadCompletionsForUserSince("runner@example.com", -1).iterator().next().isSeen());
        run.setSeen(true);
        db.saveSeenState(run, "runner@example.com");
        assertTrue(db.loadCompletionsForUserSince("runner@example.com", -1).iterator().next().isSeen());
    }
}
