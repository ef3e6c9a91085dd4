/*
 * Launches the main screen and checks what its first start seeds and shows: the Program and
 * Authorisations rows, both spinners, and three tabs whose pages are child activities. It also
 * checks that the promo image is offered on the first start only. Counts are read through a fresh
 * RunDatabase helper, so they reflect what the launch committed.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenScreenTest {

    /**
     * The table name is concatenated into the SQL, so only fixed table names are passed.
     */
    private static int count(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void launcherShowsTabsAndSeedsPrograms() throws Exception {
        OpenScreen screen = (OpenScreen) Host.launch();

        SQLiteDatabase db = new RunDatabase(screen).getReadableDatabase();
        // the 9 files of res/raw; running1k100m holds two programs, FUN and FUNT
        assertEquals(10, count(db, "Program"));
        // Seven authorisation rows are seeded on first start.
        assertEquals(7, count(db, "Authorisations"));
        assertTrue(((Spinner) screen.findViewById(R.id.spinner2)).getCount() > 0);
        assertTrue(((Spinner) screen.findViewById(R.id.spinner1)).getCount() > 0);

        TabHost tabs = screen.findViewById(R.id.tabhost);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        // Tabs are switched by tag, and each page runs as a child activity reached through the
        // local activity manager.
        tabs.setCurrentTabByTag("STATS");
        Host.idle();
        Activity stats = screen.getLocalActivityManager().getCurrentActivity();
        assertTrue(stats instanceof History);
        assertNotNull(stats.findViewById(android.R.id.list));
        tabs.setCurrentTabByTag("SETTINGS");
        Host.idle();
        PreferenceActivity settings = (PreferenceActivity) screen.getLocalActivityManager().getCurrentActivity();
        assertTrue(((ListView) settings.findViewById(android.R.id.list)).getCount() > 0);
    }

    @Test
    public void promoIsOfferedOnTheFirstStartOnly() throws Exception {
        // sign-in, location and battery questions already answered, so the start-up checks run
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("signInOffered", true)
                .putBoolean("gps", false).putBoolean("powerSaveAsked", true).commit();
        // Both launches run in one test against the same preferences. The first launch shows the
        // promo image and records that it did, so the second launch hides it.
        assertEquals(View.VISIBLE, Host.launch().findViewById(R.id.imageLeft).getVisibility());
        assertEquals(View.GONE, Host.launch().findViewById(R.id.imageLeft).getVisibility());
    }
}
