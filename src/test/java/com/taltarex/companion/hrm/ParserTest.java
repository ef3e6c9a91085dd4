package com.taltarex.companion.hrm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    private final List<HrmReading> readings = new ArrayList<>();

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
        feed(new PolarParser(), 0xFA, 0x10, 0x10, 0, 0, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(0, readings.size());
    }
}
