/*
 * Checks the rules under a run without any screen: RunTracker's stage advance and halfway logic,
 * RunService's filter for location jumps, PausableTimer's handling of paused time and how
 * Announcers words a time. Plans are built in code from PlanStage values, and tests advance stages
 * by passing timestamps in milliseconds. The location test shares the clock field, which moves on
 * 10 s per fix. PausableTimer is reached through getInstance, so the tests that use it reset it
 * first.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.taltarex.companion.announce.Announcers;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules a run rests on: stage advance, halfway, the location filter and the pausable clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.taltarex")
public class RunRulesTest {

    /**
     * Takes the type, mode, time in ms, distance in metres and code; the last three constructor
     * arguments are always 0, 0 and false.
     */
    private static PlanStage stage(PlanStageType type, PlanStageMode mode, long ms, float metres, String code) {
        return new PlanStage(type, mode, ms, metres, code, 0, 0, false);
    }

    private static RunTracker plan(PlanStage... stages) {
        // Stages are added in the order given, and advanceStage visits them in that order.
        RunTracker plan = new RunTracker("Plan", 1, "", "", "P-1", Host.app());
        for (PlanStage s : stages) {
            plan.addStage(s);
        }
        return plan;
    }

    @Test
    public void stagesCloseByTimeOrDistanceAndOpenModeOpensOnlyTheLast() {
        RunTracker plan = plan(stage(PlanStageType.WARM_UP, PlanStageMode.TIME, 60000, 0, "WU"),
                stage(PlanStageType.RUN, PlanStageMode.DISTANCE, 0, 400, "1"),
                stage(PlanStageType.COOL_DOWN, PlanStageMode.TIME, 60000, 0, "CD"));
        // The advance at t=1000 opens the warm-up, and the one at 61000 closes it with 61000 -
        // 1000 = 60000 ms accumulated.
        assertEquals("WU", plan.advanceStage(1000, OpenMode.COOL).getCode());
        PlanStage run = plan.advanceStage(61000, OpenMode.COOL);
        assertEquals(60000, plan.getPreviousStage().getCompletion().getAccumTime());
        assertEquals(PlanStageMode.DISTANCE, run.getStageMode());

        run.getCompletion().recordProgress(390, 150000);
        assertFalse(run.isDistanceUnmet());
        run.getCompletion().recordProgress(30, 160000);
        // After 390 + 30 = 420 m of a 400 m target, isDistanceUnmet is true and remainingDistance
        // is 20.
        assertTrue(run.isDistanceUnmet());
        assertEquals(20, run.remainingDistance(), 0.01);

        // With OpenMode.COOL, the last stage opens as a FREE stage coded OC of type OPENCOOL. The
        // run stage closes with 160000 - 61000 = 99000 ms.
        PlanStage last = plan.advanceStage(160000, OpenMode.COOL);
        assertEquals(PlanStageMode.FREE, last.getStageMode());
        assertEquals("OC", last.getCode());
        assertEquals(PlanStageType.OPENCOOL, last.getCompletion().getStageType());
        assertEquals(99000, plan.getPreviousStage().getCompletion().getAccumTime());
        // Once the last stage has been passed, advanceStage returns null.
        assertNull(plan.advanceStage(200000, OpenMode.COOL));

        // In NORMAL mode a lone timed stage keeps TIME mode, even though it is also the last
        // stage.
        RunTracker normal = plan(stage(PlanStageType.RUN, PlanStageMode.TIME, 60000, 0, "1"));
        assertEquals(PlanStageMode.TIME, normal.advanceStage(0, OpenMode.NORMAL).getStageMode());
    }

    @Test
    public void halfwayIsMidMainWorkoutForTimePlansAndHalfTheDistanceOtherwise() {
        // Warm-up 300 s, run 600 s, walk 200 s, cool-down 300 s.
        RunTracker time = plan(stage(PlanStageType.WARM_UP, PlanStageMode.TIME, 300000, 0, "WU"),
                stage(PlanStageType.RUN, PlanStageMode.TIME, 600000, 0, "1"),
                stage(PlanStageType.WALK, PlanStageMode.TIME, 200000, 0, "1R"),
                stage(PlanStageType.COOL_DOWN, PlanStageMode.TIME, 300000, 0, "CD"));
        time.advanceStage(1000, OpenMode.NORMAL);
        time.advanceStage(301000, OpenMode.NORMAL);
        // The run stage opens at 301000. The run and walk after the warm-up make 600 + 200 = 800
        // s, and half of that, 400000 ms, is added to the run stage's start.
        assertEquals(301000 + 400000, time.getMidpointTime());

        RunTracker distance = plan(stage(PlanStageType.RUN, PlanStageMode.DISTANCE, 0, 1000, "1"),
                stage(PlanStageType.RUN, PlanStageMode.DISTANCE, 0, 1000, "2"));
        // Two 1000 m stages: 990 m is short of the 1000 m half, and 990 + 20 = 1010 m is past it.
        distance.advanceStage(0, OpenMode.NORMAL).getCompletion().recordProgress(990, 1000);
        assertFalse(distance.isPastHalfway());
        distance.advanceStage(2000, OpenMode.NORMAL).getCompletion().recordProgress(20, 3000);
        assertTrue(distance.isPastHalfway());
    }

    /**
     * Location timestamps; each at() call adds 10 s, so consecutive fixes are exactly 10 s apart.
     */
    private long clock = 1000000;

    private Location at(double metresNorth) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // About 111195 m per degree of latitude turns metres north into degrees, starting from
        // 51.5.
        l.setLatitude(51.5 + metresNorth / 111195.0);
        l.setTime(clock += 10000);
        return l;
    }

    @Test
    public void fastJumpsCountUntilGpsIsSteadyThenAreDropped() {
        // The timer is reset before the service reads run time from it, so time left by another
        // test does not carry over.
        PausableTimer.reset();
        RunService service = Host.runService();
        RunTracker plan = plan(stage(PlanStageType.RUN, PlanStageMode.DISTANCE, 0, 5000, "1"));
        service.attachSession(plan);
        // The stage is set on the service's field directly, after the plan advances to it at time
        // 0.
        service.currentStage = plan.advanceStage(0, OpenMode.NORMAL);
        double north = 0;
        service.onLocationUpdate(at(north), false, "TEST");
        // 900 m in 10 s is faster than 4 min/mile: with no steady run of fixes yet it counts.
        service.onLocationUpdate(at(north += 900), false, "TEST");
        assertEquals(900, plan.getActiveProgress().getAccumDistance(), 1);
        // Five steady 50 m steps add 250 m to the 900 m jump, for 1150 m.
        for (int i = 0; i < 5; i++) {
            service.onLocationUpdate(at(north += 50), false, "TEST");
        }
        assertEquals(1150, plan.getActiveProgress().getAccumDistance(), 1);
        // Once five steady fixes came in, the same spike is dropped and the next fix is measured
        // from the last good one.
        service.onLocationUpdate(at(north + 900), false, "TEST");
        assertEquals(1150, plan.getActiveProgress().getAccumDistance(), 1);
        // north was not moved by the dropped spike, so this fix lies 50 m past the last good one
        // and adds 1200 - 1150 = 50 m.
        service.onLocationUpdate(at(north += 50), false, "TEST");
        assertEquals(1200, plan.getActiveProgress().getAccumDistance(), 1);
    }

    @Test
    public void pausedTimeIsLeftOutOfTheRunClock() {
        PausableTimer.reset();
        PausableTimer timer = PausableTimer.getInstance();
        long start = timer.getElapsed();
        // ShadowSystemClock moves the clock the timer reads: 60 s running, then 30 s paused, still
        // gives an elapsed 60000 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        timer.pause();
        assertTrue(timer.isPaused());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertEquals(60000, timer.getElapsed() - start);
        // An alarm for run time 90 s falls 30 s later on the wall clock while paused so far.
        assertEquals(start + 90000 + 30000, timer.addPauseOffset(start + 90000));
        // start() here resumes from the pause, and the next 10 s raise elapsed to 70000.
        timer.start();
        assertFalse(timer.isPaused());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertEquals(70000, timer.getElapsed() - start);
    }

    @Test
    public void spokenTimesKeepTheirSeconds() {
        Announcers say = new Announcers(null, Unit.IMPERIAL, false, false, Host.app(), null);
        StringBuilder msg = new StringBuilder();
        // Minutes are worded and the seconds left over follow as a bare number: 61000 ms gives "1
        // minute 1" and 125000 ms gives "2 minutes 5".
        say.appendTime(msg, 61000);
        assertEquals("1 minute 1", msg.toString());
        // appendTime appends, so the builder is cleared before the second case.
        msg.setLength(0);
        say.appendTime(msg, 125000);
        assertEquals("2 minutes 5", msg.toString());
    }

    @Test
    public void freeStageStartsWithNoScreenListening() {
        RunService service = Host.runService();
        service.attachSession(plan(stage(PlanStageType.RUN, PlanStageMode.FREE, 0, 0, "OR")));
        // Starts the only stage, a FREE one, with no screen attached; the test passes if this does
        // not throw and the stage stays FREE.
        service.updateStageAt(0, false);
        assertEquals(PlanStageMode.FREE, service.getCurrentStage().getStageMode());
    }
}
