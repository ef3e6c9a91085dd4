package com.taltarex.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    static long saveRun(String name, long when, float metres, long millis) {
        PlanCompletion run = new PlanCompletion("X", "X", new Date(when), null, null, null, name, null, null,
                0, 0, 0, 0, 0, 0, 0, false, FBPost.NO, null, null, true);
        run.addStage(new StageCompletion(metres, millis, "1", PlanStageType.RUN, false, 0));
        RunDatabase db = new RunDatabase(Host.app());
        long id = db.saveCompletion(run);
        db.assignCompletionsToUser();
        return id;
    }

    @Test
    public void statsTab() throws Exception {
        saveRun("Week 1 Day 1", 1000000L, 1609, 480000);
        saveRun("Week 2 Day 1", 2000000L, 3218, 960000);
        Activity open = Host.launch();
        TabHost tabs = open.findViewById(R.id.tabhost);
        tabs.setCurrentTabByTag("STATS");
        Host.idle();
        History history = (History) ((android.app.ActivityGroup) open).getLocalActivityManager().getActivity("STATS");
        ListView list = history.getListView();
        System.out.println(list.getCount());
        System.out.println(((TextView) history.findViewById(R.id.total)).getText());
    }
}
