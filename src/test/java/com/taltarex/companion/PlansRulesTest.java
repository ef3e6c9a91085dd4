/*
 * Checks the database rules behind the plan screens. It covers seeding of every catalogue program
 * and reseeding through onUpgrade, the stage lists loadPlan and buildCustomPlan produce, the
 * saving and deleting of custom plans, and the per-row menu and markers of PlanChooserScreen.
 * stages turns a plan into one comparable string, and instance looks up a PlanInstance id by code.
 * The chooser tests reuse PlansTest's helpers to open the screen and its row popups.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.xmlpull.v1.XmlPullParser;

/** The rules under the plan jobs: seeding, status and locking, custom plans. */
@RunWith(RobolectricTestRunner.class)
public class PlansRulesTest {

    /**
     * Formats each stage as code:type:target, using milliseconds for timed stages and metres (a
     * decimal) for distance stages. An example is "WU:WARM_UP:300000ms 1:RUN:1000.0m".
     */
    static String stages(RunTracker plan) {
        StringBuilder b = new StringBuilder();
        for (PlanStage s : plan.getStages()) {
            b.append(b.length() == 0 ? "" : " ").append(s.getCode()).append(':').append(s.getStageType())
                    .append(':').append(s.getStageMode() == PlanStageMode.TIME ? s.getTimeTarget() + "ms" : s.getDistance() + "m");
        }
        return b.toString();
    }

    /**
     * Returns the id of the first PlanInstance with that code; an unknown code makes getLong fail
     * on the empty cursor.
     */
    static long instance(String code) {
        try (Cursor c = new RunDatabase(Host.app()).getReadableDatabase()
                .rawQuery("SELECT id FROM PlanInstance WHERE code = ?", new String[] {code})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Runs a single-value query such as a COUNT and returns its first column.
     */
    static int count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void everyCatalogueProgramIsSeededWithPlansAndReseedingKeepsRows() throws Exception {
        RunDatabase database = new RunDatabase(Host.app());
        // Marks one run completed before reseeding, so the completed count in the totals shows
        // whether reseeding keeps user progress.
        database.setInstanceCompleted(instance("C25K1-2"));
        SQLiteDatabase db = database.getWritableDatabase();
        XmlResourceParser catalogue = Host.app().getResources().getXml(R.xml.purchase);
        // Walks the purchase catalogue XML and, for each program tag, requires at least one
        // PlanInstance for that program code. The code is concatenated into the SQL.
        for (int ev = catalogue.next(); ev != XmlPullParser.END_DOCUMENT; ev = catalogue.next()) {
            if (ev == XmlPullParser.START_TAG && catalogue.getName().equals("program")) {
                String code = catalogue.getAttributeValue(null, "id");
                assertTrue(code, count(db, "SELECT COUNT(*) FROM PlanInstance a JOIN Program b ON a.programid = b.id "
                        + "WHERE b.code = '" + code + "'") > 0);
            }
        }
        // Five counts joined by '/': programs, plans, instances, stages and completed instances.
        String totals = "SELECT (SELECT COUNT(*) FROM Program) || '/' || (SELECT COUNT(*) FROM Plan) || '/' || "
                + "(SELECT COUNT(*) FROM PlanInstance) || '/' || (SELECT COUNT(*) FROM PlanStage) || '/' || "
                + "(SELECT COUNT(*) FROM PlanInstance WHERE completed IS NOT NULL)";
        String before;
        try (Cursor c = db.rawQuery(totals, null)) {
            c.moveToFirst();
            before = c.getString(0);
        }
        // Running the upgrade step again reseeds. Equal totals mean no row was added or lost and
        // the completion survived.
        database.onUpgrade(db, 64, 65);
        try (Cursor c = db.rawQuery(totals, null)) {
            c.moveToFirst();
            assertEquals(before, c.getString(0));
        }
    }

    @Test
    public void seededStagesKeepTheirUnitsAndLenientLoadingDropsSkippableOnes() {
        RunDatabase db = new RunDatabase(Host.app());
        RunTracker week1 = db.loadPlan(instance("C25K1-1"), false);
        // Week 1 Day 1 loads 18 stages, and the 17th (index 16) is the eighth walk of 90 s.
        assertEquals(18, week1.getStages().size());
        assertEquals("8R:WALK:90000ms", stages(week1).split(" ")[16]);
        // The lenient load drops one skippable stage, leaving 17.
        assertEquals(17, db.loadPlan(instance("C25K1-1"), true).getStages().size());
        assertEquals("WU:WARM_UP:300000ms 1:RUN:1000.0m CD:COOL_DOWN:300000ms",
                stages(db.loadPlan(instance("FUN1K-1"), true)));
    }

    @Test
    public void customPlanBecomesWarmUpRepeatsAndCoolDown() {
        RunDatabase db = new RunDatabase(Host.app());
        CustomPlanDef intervals = new CustomPlanDef("Intervals 3 x (2 min, 1 min)", 3, PlanStageMode.TIME,
                120000, 0, 60000, 0, false, 5, 4);
        String repeats = "WU:WARM_UP:300000ms 1:RUN:120000ms 1R:WALK:60000ms 2:RUN:120000ms 2R:WALK:60000ms "
                + "3:RUN:120000ms";
        assertEquals(repeats + " 3R:WALK:60000ms CD:COOL_DOWN:240000ms", stages(db.buildCustomPlan(intervals, false)));
        // indoors the last walk is left out
        assertEquals(repeats + " CD:COOL_DOWN:240000ms", stages(db.buildCustomPlan(intervals, true)));

        // A single distance repeat with no walk gives warm-up, one 5000 m run, and cool-down.
        CustomPlanDef funRun = new CustomPlanDef("Fun Run 5 km", 1, PlanStageMode.DISTANCE, 0, 5000, 0, 0, true, 5, 5);
        assertEquals("WU:WARM_UP:300000ms 1:RUN:5000.0m CD:COOL_DOWN:300000ms",
                stages(db.buildCustomPlan(funRun, false)));
    }

    @Test
    public void savedCustomPlansAreUniqueByNameNewestFirstAndAtMostTen() {
        CustomRun run = Robolectric.buildActivity(CustomRun.class, new Intent(Host.app(), CustomRun.class))
                .setup().get();
        // Saves Plan 1 to Plan 11. With at most ten kept, Plan 1 falls out, leaving Plan 11 down
        // to Plan 2, newest first.
        for (int i = 1; i <= 11; i++) {
            run.savePlan(null, new CustomPlanDef("Plan " + i, 1, PlanStageMode.TIME, 60000, 0, 0, 0, true, 1, 1));
        }
        // Saving an existing name replaces the old entry and moves it to the front instead of
        // adding a duplicate.
        run.savePlan(null, new CustomPlanDef("Plan 5", 2, PlanStageMode.TIME, 60000, 0, 0, 0, true, 1, 1));
        // Deletion matches by name; the other values differ from the saved Plan 9.
        run.deletePlan(new CustomPlanDef("Plan 9", 1, PlanStageMode.TIME, 0, 0, 0, 0, true, 0, 0));
        ListView previous = run.findViewById(R.id.Previous);
        run.loadPlans(previous);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < previous.getAdapter().getCount(); i++) {
            names.add(((CustomPlanDef) previous.getAdapter().getItem(i)).getName());
        }
        // Ten kept, Plan 5 moved to the front, Plan 9 removed: nine names remain.
        assertEquals(List.of("Plan 5", "Plan 11", "Plan 10", "Plan 8", "Plan 7", "Plan 6", "Plan 4", "Plan 3", "Plan 2"),
                names);
    }

    /**
     * Opens the popup from the on-screen row's photo button and returns its item titles in order.
     */
    static List<String> menu(PlanChooserScreen screen, int position) {
        PlansTest.shown(screen, position).findViewById(R.id.photoButtonId).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void menuAndMarkersFollowStatusAndLocking() {
        // Completes row 2 (C25K1-3) while rows 0 and 1 stay undone.
        new RunDatabase(Host.app()).setInstanceCompleted(instance("C25K1-3"));
        PlanChooserScreen screen = PlansTest.chooser("C25K");
        // the next marker follows the last completed run, whatever came before it
        assertEquals(R.drawable.plans_arrowmarker, PlansTest.icon(screen, 0));
        assertEquals(R.drawable.completed, PlansTest.icon(screen, 2));
        // The row after the completed one carries the current marker, and row 0 still shows the
        // plain arrow.
        assertEquals(R.drawable.currentmarker, PlansTest.icon(screen, 3));
        assertEquals(List.of("Do this run", "Mark complete"), menu(screen, 0));
        // Completed rows offer undoing and manual recording; undone rows offer completing.
        assertEquals(List.of("Do this run", "Mark incomplete", "Manually record"), menu(screen, 2));
        // a plan whose authorisation is not AVAILABLE stays locked: only Purchase is offered
        assertEquals(List.of("Purchase"), menu(screen, 6));
        PlansTest.pick(screen, 6, "Purchase");
        assertEquals(Purchase.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        PlansTest.pick(screen, 0, "Do this run");
        // Do this run passes the row's adapter id as the planinstance extra.
        assertEquals(screen.getListView().getAdapter().getItemId(0),
                shadowOf(screen).getNextStartedActivity().getLongExtra("planinstance", 0));

        // the free programs mark no next run
        assertEquals(R.drawable.plans_arrowmarker, PlansTest.icon(PlansTest.chooser("INTV"), 0));
    }
}
