/*
 * Plays tones into the running app's mic and waits under a described condition until the note,
 * cents or beat readouts show expected values, then checks which readouts are visible. number
 * turns readout text into a double so cents and seconds can be compared within a tolerance.
 */
package com.evvovex.pianotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The note and its cents, and the beats.
 */
@RunWith(RobolectricTestRunner.class)
public class TuneTest {

    private final RunningApp app = new RunningApp();

    @After
    public void close() {
        app.close();
    }

    /**
     * Keeps only digits, signs and dots, so "+19.6" survives; text with none of them gives NaN,
     * which fails every tolerance check, so the wait goes on.
     */
    static double number(String text) {
        String number = text.replaceAll("[^-+0-9.]", "");
        return number.isEmpty() ? Double.NaN : Double.parseDouble(number);
    }

    @Test
    public void namesTheNoteAndItsCentsUntilSilence() {
        app.mic.play(4186.01);
        app.waitFor("the top C, C7", 60, () -> "C7".equals(app.text(R.id.note)));

        app.mic.play(445);
        // 1200·log2(445/440) ≈ 19.6 cents, so 445 Hz is measured against A3 at 440 Hz.
        app.waitFor("A3 at about +19.6 cents", 60, () -> "A3".equals(app.text(R.id.note))
                && Math.abs(number(app.text(R.id.centimes)) - 19.6) < 0.3);
        assertTrue(app.shown(R.id.centimes));
        assertFalse(app.shown(R.id.pause));

        app.mic.play(262);
        app.waitFor("C3", 60, () -> "C3".equals(app.text(R.id.note)));

        // A function returning zero for every t plays silence.
        app.mic.play(t -> 0);
        app.waitFor("no note, and the pause", 60, () -> app.text(R.id.note).isEmpty() && app.shown(R.id.pause));
        assertFalse(app.shown(R.id.centimes));
    }

    @Test
    public void beatsShowThePeriodUntilPressedAgain() {
        app.touch(R.id.beatsButton);
        assertTrue(app.shown(R.id.seconds));
        assertFalse(app.shown(R.id.centimes));

        app.mic.play(440, 442);
        // Two tones 2 Hz apart beat twice a second, which is a period of 0.5 s.
        app.waitFor("a beat of about 0.5 s", 60, () -> Math.abs(number(app.text(R.id.seconds)) - 0.5) < 0.03);
        assertEquals("", app.text(R.id.note));

        app.touch(R.id.beatsButton);
        assertFalse(app.shown(R.id.seconds));
        app.mic.play(262);
        app.waitFor("C3 with its cents", 60, () -> "C3".equals(app.text(R.id.note)) && app.shown(R.id.centimes));
    }
}
