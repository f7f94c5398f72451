/*
 * Works on the Reccords, PitchManager and InharmonicityManager singletons directly, with the
 * activity up but no sound coming in. It checks that a search matches any of a record's four
 * fields, and that loading a record brings back the pitch, temperament and measures that were
 * current while it was open. It also checks that InharmonicityManager fits its two lines only once
 * six measures carry both a frequency and a B. The measures helper builds these measures from the
 * pitch and temperament current when it is called.
 */
package com.evvovex.pianotuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evvovex.pianotuner.inharmonicity.Inharmonicity;
import com.evvovex.pianotuner.inharmonicity.InharmonicityManager;
import com.evvovex.pianotuner.inharmonicity.serialization.InharmonicityJson;
import com.evvovex.pianotuner.pitch.PitchManager;
import com.evvovex.pianotuner.reccords.Reccord;
import com.evvovex.pianotuner.reccords.Reccords;
import com.evvovex.pianotuner.temperaments.TemperamentsFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under measuring and loading records: what a search finds, what a record keeps, and
 * when the measures are fitted.
 */
@RunWith(RobolectricTestRunner.class)
public class ReccordsStorageTest {

    /**
     * Without the microphone permission nothing is measured behind the test's back, yet the
     * constructor still resets the singletons.
     */
    private final RunningApp app = new RunningApp(false);

    @After
    public void close() {
        app.close();
    }

    /**
     * The names keep the search's order, so assertArrayEquals also checks that order.
     */
    private static String[] names(Reccord[] found) {
        return Arrays.stream(found).map(Reccord::getName).toArray(String[]::new);
    }

    /**
     * Measures on count keys from A1 up by fifths, B falling from the bass to the middle and
     * rising again to the treble, as on a piano.
     */
    private static Map<Integer, Inharmonicity> measures(int count) {
        // There are six values of B, so count must be at most 6.
        double[] b = {0.0010, 0.0006, 0.0004, 0.0004, 0.0007, 0.0012};
        Map<Integer, Inharmonicity> measures = new HashMap<>();
        for (int i = 0; i < count; i++) {
            InharmonicityJson measure = new InharmonicityJson();
            // The keys are -24, -17, -10, -3, 4 and 11, where -24 is A1, two octaves below A3; the
            // last, key 11, has B = 0.0012.
            int key = -24 + 7 * i;
            measure.setFrequency(PitchManager.INSTANCE.getFrequence(key));
            measure.setInharmonicity(b[i]);
            measures.put(key, measure);
        }
        return measures;
    }

    @Test
    public void searchFindsAnyFieldAndAnEmptyTextFindsAll() {
        Reccords.INSTANCE.newReccord("Grand", "Model B", "by the window", "1 Main Street");
        Reccords.INSTANCE.newReccord("Upright", "Model U", "in the hall", "2 Side Road");

        assertArrayEquals(new String[] {"Grand"}, names(Reccords.INSTANCE.search("ran")));
        assertArrayEquals(new String[] {"Upright"}, names(Reccords.INSTANCE.search("U")));
        assertArrayEquals(new String[] {"Grand"}, names(Reccords.INSTANCE.search("window")));
        assertArrayEquals(new String[] {"Upright"}, names(Reccords.INSTANCE.search("Road")));
        // An empty text lists both records in the order they were created.
        assertArrayEquals(new String[] {"Grand", "Upright"}, names(Reccords.INSTANCE.search("")));
        // A search with no match returns an empty array rather than null.
        assertArrayEquals(new String[0], names(Reccords.INSTANCE.search("cellar")));
    }

    @Test
    public void loadRestoresWhatTheRecordWrote() {
        Reccords.INSTANCE.newReccord("Grand", "", "", "");
        PitchManager.INSTANCE.setPitch(443.0);
        // Index 11 is the temperament named Vallotti, as the later assertion reads it back.
        PitchManager.INSTANCE.setTemperament(TemperamentsFactory.INSTANCE.getTemperaments(11));
        InharmonicityManager.INSTANCE.setMeasures(measures(6));
        Reccords.INSTANCE.stopMeasure();

        // Opening Upright and changing the pitch and temperament makes the later assertions prove
        // the values come from loading Grand.
        Reccords.INSTANCE.newReccord("Upright", "", "", "");
        PitchManager.INSTANCE.setPitch(440.0);
        PitchManager.INSTANCE.setTemperament(null);

        // Only Grand matches "Grand", so the first result is that record.
        Reccords.INSTANCE.load(Reccords.INSTANCE.search("Grand")[0]);
        assertEquals(443.0, PitchManager.INSTANCE.getPitch(), 1e-9);
        assertEquals("Vallotti", PitchManager.INSTANCE.getTemperament().getName());
        assertEquals(6, InharmonicityManager.INSTANCE.getMeasures().size());
        // 0.0012 is the B given to key 11, the sixth measure.
        assertEquals(0.0012, InharmonicityManager.INSTANCE.getB(11), 1e-12);
    }

    @Test
    public void measuresAreFittedFromSixNotesOn() {
        InharmonicityManager.INSTANCE.setMeasures(measures(5));
        // Five measures are too few, so there are no lines at all.
        assertNull(InharmonicityManager.INSTANCE.fittedLines());

        InharmonicityManager.INSTANCE.setMeasures(measures(6));
        double[][] lines = InharmonicityManager.INSTANCE.fittedLines();
        assertNotNull(lines);
        // The two lines meet, and the fit passes near B = 0.0010 at A1, key 24 of the graph.
        assertEquals(lines[0][2], lines[1][0], 0);
        assertEquals(lines[0][3], lines[1][1], 0);
        // This interpolates the first line from x = 0 to key 24, which is A1 in graph keys (offset
        // from A3 plus 48); the y values are log10 of B, so the expected value is log10(0.0010) =
        // -3.
        double atA1 = lines[0][1] + (lines[0][3] - lines[0][1]) * 24 / lines[0][2];
        assertEquals(Math.log10(0.0010), atA1, 0.1);

        // A seventh note with B but no frequency yet is left out of the fit.
        Map<Integer, Inharmonicity> withIncomplete = measures(6);
        InharmonicityJson noFrequency = new InharmonicityJson();
        noFrequency.setInharmonicity(0.0005);
        // Key 30 has a B but no frequency, so the fit must come out the same as with the six
        // complete measures.
        withIncomplete.put(30, noFrequency);
        InharmonicityManager.INSTANCE.setMeasures(withIncomplete);
        double[][] again = InharmonicityManager.INSTANCE.fittedLines();
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(lines[i], again[i], 1e-6);
        }
    }
}
