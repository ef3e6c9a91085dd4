/*
 * Walks the plan screens as a user does: choosing a program on the main screen and in Purchase,
 * the PlanChooserScreen list with its status markers, the row popup actions, manual recording of a
 * run, and CustomRun locked behind purchases. chooser opens the chooser for a program code looked
 * up by programId. row builds a detached row view for reading its markers, while shown and pick
 * act on the row as the list shows it. PlansRulesTest reuses these static helpers.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** J3, J5, J11-J13: program choice, the plan chooser, manual entry and the custom run editor. */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {

    /**
     * Looks up the Program id by code; the chooser expects that id in its program extra.
     */
    static long programId(String code) {
        try (Cursor c = new RunDatabase(Host.app()).getReadableDatabase()
                .rawQuery("SELECT id FROM Program WHERE code = ?", new String[] {code})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    static PlanChooserScreen chooser(String code) {
        Intent intent = new Intent(Host.app(), PlanChooserScreen.class).putExtra("program", programId(code));
        return Robolectric.buildActivity(PlanChooserScreen.class, intent).setup().get();
    }

    /**
     * Builds a fresh row from the adapter with no recycled view. It is enough for reading text and
     * markers but is not attached to the list.
     */
    static View row(PlanChooserScreen screen, int position) {
        ListView list = screen.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    /** The row as the list shows it, scrolled into view. */
    static View shown(PlanChooserScreen screen, int position) {
        ListView list = screen.getListView();
        list.setSelection(position);
        Host.idle();
        // The list's children start at the first visible position, so the child index is the
        // position minus that.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static int icon(PlanChooserScreen screen, int position) {
        ImageView status = row(screen, position).findViewById(R.id.status_PlanStatusId);
        // The shadow gives the drawable's resource id, so markers are compared as R.drawable
        // values.
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void programChoiceReachesThePlanChooser() throws Exception {
        OpenScreen screen = (OpenScreen) Host.launch();
        Spinner spinner = screen.findViewById(R.id.spinner2);
        // the start-up database task fills the spinner when it is done
        for (int i = 0; i < 200 && spinner.getSelectedItem() == null; i++) {
            Thread.sleep(20);
            Host.idle();
        }
        assertEquals("Couch to 5K", spinner.getSelectedItem());
        long now = SystemClock.uptimeMillis();
        // A touch release on the spinner opens Purchase in select mode rather than a dropdown.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent select = shadowOf(screen).getNextStartedActivity();
        Purchase purchase = Robolectric.buildActivity(Purchase.class, select).setup().get();
        ListView list = purchase.getListView();
        List<String> programs = new ArrayList<>();
        View intervals = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only PlanItem rows have a select button. Its tag holds the program code, which gives
            // the eight codes expected below.
            if (list.getAdapter().getItem(i) instanceof PlanItem) {
                View row = list.getAdapter().getView(i, null, list);
                View button = row.findViewById(R.id.purchasePlanButtonSelect);
                programs.add((String) button.getTag());
                if ("INTV".equals(button.getTag())) {
                    intervals = button;
                }
            }
        }
        assertEquals(List.of("C25K", "E25K", "W25K", "FUN", "FUNT", "INTV", "T2HM", "I5K"), programs);
        // Choosing a program stores its id in the program preference and finishes Purchase.
        intervals.performClick();
        assertTrue(purchase.isFinishing());
        long id = programId("INTV");
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(screen).getLong("program", 0));

        // Resumes the main screen directly so it reloads the stored program into the spinner.
        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnResume(screen);
        Host.idle();
        assertEquals("Intervals", spinner.getSelectedItem());
        screen.findViewById(R.id.startButton).performClick();
        Dialog weight = ShadowDialog.getLatestDialog();
        ((EditText) weight.findViewById(R.id.editTextWeight)).setText("70");
        weight.findViewById(R.id.buttonSaveWeight).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlanChooserScreen.class.getName(), chooser.getComponent().getClassName());
        assertEquals(id, chooser.getLongExtra("program", 0));
    }

    @Test
    public void chooserShowsStatusAndStartsOrSells() {
        PlanChooserScreen screen = chooser("C25K");
        ListView list = screen.getListView();
        // C25K lists 12 runs. Before any run is done, row 0 is current, row 1 shows the arrow and
        // row 6 needs a purchase.
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("Week 1 Day 1", ((TextView) row(screen, 0).findViewById(R.id.label_PlanLabelId)).getText());
        assertEquals(R.drawable.currentmarker, icon(screen, 0));
        assertEquals(R.drawable.plans_arrowmarker, icon(screen, 1));
        assertEquals(R.drawable.purchaserequired, icon(screen, 6));

        // A click on the locked row sells instead of starting.
        shadowOf(list).performItemClick(6);
        assertEquals(Purchase.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(1);
        Intent run = shadowOf(screen).getNextStartedActivity();
        assertEquals(RunScreen.class.getName(), run.getComponent().getClassName());
        assertEquals(list.getAdapter().getItemId(1), run.getLongExtra("planinstance", 0));
        // Starting a run finishes the chooser.
        assertTrue(screen.isFinishing());
    }

    /** Opens the row's options popup (its photo button) and picks the item with that title. */
    static void pick(PlanChooserScreen screen, int position, String title) {
        shown(screen, position).findViewById(R.id.photoButtonId).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // contentEquals is used because the menu title is a CharSequence and may not be a
            // String.
            if (title.contentEquals(item.getTitle())) {
                // The listener is called directly with the matching item, then the looper is idled
                // so its effects land.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                Host.idle();
                return;
            }
        }
        throw new AssertionError(title + " not offered");
    }

    static String completed(PlanChooserScreen screen, int position) {
        try (Cursor c = new RunDatabase(Host.app()).getReadableDatabase().rawQuery(
                "SELECT completed FROM PlanInstance WHERE id = ?",
                new String[] {"" + screen.getListView().getAdapter().getItemId(position)})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void menuMarksCompleteAndIncomplete() {
        PlanChooserScreen screen = chooser("C25K");
        pick(screen, 0, "Mark complete");
        assertNotNull(completed(screen, 0));
        // Marking complete shows a dialog, which is dismissed through its cancel button.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertEquals(R.drawable.completed, icon(screen, 0));
        // Completing row 0 moves the current marker to row 1.
        assertEquals(R.drawable.currentmarker, icon(screen, 1));

        pick(screen, 0, "Mark incomplete");
        assertNull(completed(screen, 0));
        assertEquals(R.drawable.currentmarker, icon(screen, 0));
    }

    @Test
    public void manualRecordSavesTypedFiguresAndOpensHistory() {
        // Manual recording is offered only on completed rows, so row 0 is completed first.
        new RunDatabase(Host.app()).setInstanceCompleted(PlansRulesTest.instance("C25K1-1"));
        PlanChooserScreen screen = chooser("C25K");
        pick(screen, 0, "Manually record");
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.minutesText)).setText("12:00");
        ((EditText) entry.findViewById(R.id.calorieText)).setText("");
        entry.findViewById(R.id.saveButton).performClick();
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) entry.findViewById(R.id.calorieText)).setText("250");
        entry.findViewById(R.id.saveButton).performClick();
        Intent history = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlanHistory.class.getName(), history.getComponent().getClassName());
        PlanCompletion saved = new RunDatabase(screen).loadCompletion(history.getLongExtra("plancompletionid", 0));
        assertEquals(250, saved.getCalories().getTotalCals());
        // the plan's active time (8 runs of 60 s, 7 walks of 90 s) and the typed 12 minutes
        assertEquals(1110000 + 720000, saved.getTotalTime());
    }

    @Test
    public void customRunStaysBehindPurchases() throws Exception {
        OpenScreen screen = (OpenScreen) Host.launch();
        screen.findViewById(R.id.pauseButton).performClick();
        CustomRun custom = Robolectric.buildActivity(CustomRun.class, shadowOf(screen).getNextStartedActivity())
                .setup().get();
        // Without a purchase, the custom run editor hides its settings and its upgrades button
        // leads to Purchase.
        assertEquals(View.GONE, custom.findViewById(R.id.config).getVisibility());
        custom.findViewById(R.id.upgrades).performClick();
        assertEquals(Purchase.class.getName(), shadowOf(custom).getNextStartedActivity().getComponent().getClassName());
    }
}
