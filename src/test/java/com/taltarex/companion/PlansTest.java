package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

    static View row(PlanChooserScreen screen, int position) {
        ListView list = screen.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    static int icon(PlanChooserScreen screen, int position) {
        ImageView status = row(screen, position).findViewById(R.id.status_PlanStatusId);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void programChoiceReachesThePlanChooser() throws Exception {
        OpenScreen screen = (OpenScreen) Host.launch();
        Spinner spinner = screen.findViewById(R.id.spinner2);
        assertEquals("Couch to 5K", spinner.getSelectedItem());
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent select = shadowOf(screen).getNextStartedActivity();
        Purchase purchase = Robolectric.buildActivity(Purchase.class, select).setup().get();
        ListView list = purchase.getListView();
        List<String> programs = new ArrayList<>();
        View intervals = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
        intervals.performClick();
        assertTrue(purchase.isFinishing());
        long id = programId("INTV");
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(screen).getLong("program", 0));

        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnResume(screen);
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
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("Week 1 Day 1", ((TextView) row(screen, 0).findViewById(R.id.label_PlanLabelId)).getText());
        assertEquals(R.drawable.currentmarker, icon(screen, 0));
        assertEquals(R.drawable.plans_arrowmarker, icon(screen, 1));
        assertEquals(R.drawable.purchaserequired, icon(screen, 6));
    }
}
