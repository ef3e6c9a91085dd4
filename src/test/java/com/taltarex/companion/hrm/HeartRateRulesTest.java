/*
 * Feeds heart rate monitor bytes to the parsers and checks the readings they give. A Polar packet
 * split over two reads must still give one reading. A packet with a wrong byte must give none.
 * Each St packet must end where its length byte says. HXM messages of another type must be
 * skipped. The tests also fix the zone edges for one age and zone, and the calorie totals with and
 * without heart rate.
 */
package com.taltarex.companion.hrm;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.taltarex.companion.Gender;
import com.taltarex.companion.HeartRateZoneAlerts;
import com.taltarex.companion.PlanStageType;
import com.taltarex.companion.RunService;
import com.taltarex.companion.calories.HeartRateSensor;
import com.taltarex.companion.calories.NoHeartRateSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartRateRulesTest {

    private final List<HrmReading> readings = new ArrayList<>();

    /**
     * Casts each int to a byte, so values such as 0xFA can be written. The listener is set again
     * on each call, and all readings go into the one shared list. The parser keeps an unfinished
     * packet between calls.
     */
    private void feed(DataParser parser, int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        parser.setListener(readings::add);
        parser.feed(bytes, bytes.length);
    }

    @Test
    public void polarPacketSplitOverTwoReadsGivesOneRate() {
        PolarParser parser = new PolarParser();
        feed(parser, 0xFA, 0x10, 0xEF, 0, 0);
        feed(parser, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(1, readings.size());
        assertEquals(72, readings.get(0).getRate());
        assertEquals(MonitorState.ACTIVE, readings.get(0).getState());
    }

    @Test
    public void polarPacketWithBadComplementIsDropped() {
        // The same bytes as the split case in one read, but with the third byte 0x10 instead of
        // 0xEF; no reading must come out.
        feed(new PolarParser(), 0xFA, 0x10, 0x10, 0, 0, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(0, readings.size());
    }

    @Test
    public void stPacketEndsAtTheLengthItCarriesAndNoPulseIsNoRate() {
        // Two packets back to back: the first is 8 bytes with 8 as its second byte, the second is
        // 6 bytes with 6. The second must give NO_RATE rather than a rate.
        feed(new StParser(), 0xFE, 8, 0xF7, 0, 0, 72, 0, 0, 0xFE, 6, 0xF9, 0, 0, 0);
        assertEquals(2, readings.size());
        assertEquals(72, readings.get(0).getRate());
        assertEquals(MonitorState.ACTIVE, readings.get(0).getState());
        assertEquals(MonitorState.NO_RATE, readings.get(1).getState());
    }

    @Test
    public void hxmPacketSplitOverReadsGivesItsRateAndOtherMessagesAreSkipped() {
        int[] packet = new int[60];
        packet[0] = 0x02;
        packet[1] = 0x26;
        packet[2] = 55;
        packet[12] = 72;
        packet[59] = 0x03;
        HxmParser parser = new HxmParser();
        feed(parser, java.util.Arrays.copyOfRange(packet, 0, 20));
        feed(parser, java.util.Arrays.copyOfRange(packet, 20, 60));
        // The same 60 bytes with only the second byte changed; after being fed in full, the list
        // must still hold just the first reading.
        packet[1] = 0x27;
        feed(parser, packet);
        assertEquals(1, readings.size());
        assertEquals(72, readings.get(0).getRate());
    }

    @Test
    public void zoneBoundsFollowAgeAndChosenZone() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("age", 40).putString("zone", "CARDIO").commit();
        HeartRateZoneAlerts alerts = new HeartRateZoneAlerts(
                Robolectric.buildService(RunService.class).create().get());
        alerts.loadSettings();
        // Pairs that fix the edges of the middle band for age 40 and CARDIO: 125 lies below it,
        // 126 and 143 inside it, and 144 above it.
        int[] rates = {125, 126, 143, 144};
        ZoneRelative[] zones = {ZoneRelative.LOW, ZoneRelative.MED, ZoneRelative.MED, ZoneRelative.HIGH};
        for (int i = 0; i < rates.length; i++) {
            HrmReading reading = new HrmReading();
            reading.setState(MonitorState.ACTIVE);
            reading.setRate(rates[i]);
            alerts.onReading(reading);
            assertEquals(zones[i], reading.getZone());
        }
    }

    @Test
    public void distanceCaloriesCountWalkingAtSevenTenthsAndLeaveWarmUpOutOfTheRun() {
        NoHeartRateSource calories = new NoHeartRateSource();
        calories.setWeight(80);
        calories.addSegment(false, PlanStageType.RUN, 0, 60000);
        // A segment covering no distance adds nothing.
        assertEquals(0, calories.getTotalCalories());
        // 1000 m in 6 minutes (6.2 mph) for 80 kg
        calories.addSegment(false, PlanStageType.RUN, 1000, 360000);
        assertEquals(63, calories.getRunCalories());
        assertEquals(63, calories.getTotalCalories());
        calories.addSegment(true, PlanStageType.WARM_UP, 1000, 360000);
        calories.addSegment(false, PlanStageType.WALK, 1000, 360000);
        // The walk and warm-up segments together add 44 to the run figure (about seven tenths of
        // 63) and 89 to the total.
        assertEquals(107, calories.getRunCalories());
        assertEquals(152, calories.getTotalCalories());
    }

    @Test
    public void heartRateCaloriesForAWomanTakeHerWeightOff() {
        HeartRateSensor calories = new HeartRateSensor();
        calories.setGender(Gender.FEMALE);
        calories.setWeight(60);
        calories.setAge(30);
        // an hour at 150 bpm: (-20.4022 + 0.4472 * 150 - 0.1263 * 60 + 0.074 * 30) / 4.184 * 60
        calories.addHeartRateSample(false, 150, 3600000);
        // The formula comes to about 592.54, and 592 is expected, so the result isn't rounded up.
        assertEquals(592, calories.getRunCalories());
    }
}
