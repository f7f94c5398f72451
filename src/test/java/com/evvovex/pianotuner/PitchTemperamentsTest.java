/*
 * Drives MainActivity through RunningApp to check the pitch and temperament pickers, the screens
 * that follow them, and the Comma arithmetic behind the fifths. The pickers are set on the options
 * screen, and the test checks the summary labels, the frequencies PitchManager hands out, and the
 * note read from a tone played into the Microphone. A further test checks that the circle of
 * fifths and the optimisation grid redraw when the temperament changes. JUnit builds a new
 * instance for each test, so each test starts from the pitch and temperament that RunningApp's
 * constructor resets.
 */
package com.evvovex.pianotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.evvovex.pianotuner.pitch.PitchManager;
import com.evvovex.pianotuner.temperaments.comma.Comma;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The summary page, and the pitch and temperament screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PitchTemperamentsTest {

    private final RunningApp app = new RunningApp();

    @After
    public void close() {
        // Silences the microphone, destroys the activity, then waits a second so the analysis
        // threads can drain their queued chunks.
        app.close();
    }

    @Test
    public void pickedPitchAndTemperamentReachTheSummaryAndEveryFrequency() {
        assertEquals("440.0 Hz", app.text(R.id.pitchLabel));
        assertEquals("Temperament: Equal", app.text(R.id.temperamentLabel));
        // Key 3 is three semitones above A3, which is C4, taken here under the equal temperament
        // at 440 Hz.
        double equalC4 = PitchManager.INSTANCE.getFrequence(3);

        app.touch(R.id.optionsButton);
        // Picker index 220 gives 442.0 Hz: the index is the pitch times ten less 4200, so 4420 -
        // 4200 = 220.
        app.pick(R.id.pitch, 220);
        app.pick(R.id.temperament, 1);
        app.back();

        assertEquals("442.0 Hz", app.text(R.id.pitchLabel));
        assertEquals("Temperament: Pythagorean", app.text(R.id.temperamentLabel));
        assertEquals(442.0, PitchManager.INSTANCE.getFrequence(0), 1e-9);
        // Under Pythagorean tuning, C4 is not simply the equal C4 scaled by 442/440; it differs
        // from that by more than 0.1 Hz.
        assertNotEquals(equalC4 * 442 / 440, PitchManager.INSTANCE.getFrequence(3), 0.1);

        // The tone is exactly the new pitch, so A3 should read within 0.3 cents of zero; 60 s of
        // microphone time at speed 4 is about 15 s of real time.
        app.mic.play(442);
        app.waitFor("A3 at about 0 cents", 60, () -> "A3".equals(app.text(R.id.note))
                && Math.abs(TuneTest.number(app.text(R.id.centimes))) < 0.3);
    }

    @Test
    public void circleOfFifthsAndOptimisationGridFollowTheTemperament() {
        app.touch(R.id.optionsButton);
        // In the equal temperament all twelve fifths carry the same label, so exactly 12 drawn
        // texts must match.
        assertEquals(12, RunningApp.texts(app.view(R.id.fifthChooserView)).stream().filter("-1/12 P"::equals).count());
        OptimizationView grid = app.view(R.id.optimView);
        assertEquals(13.7, Math.abs(grid.getMaxError().getError()), 0.1);

        app.pick(R.id.temperament, 1);
        assertTrue(RunningApp.texts(app.view(R.id.fifthChooserView)).contains("-1 P"));
        // The same grid object is read again, so the new maximum error comes from the view
        // redrawing for Pythagorean, not from a new view.
        assertEquals(23.5, Math.abs(grid.getMaxError().getError()), 0.1);

        // The up arrow, a triangle at (0..10, 45..55) of the grid's 135.47 units a side.
        String first = RunningApp.texts(grid).get(0);
        // The grid's units are scaled to pixels; x = 5 and y = 52 fall inside the triangle. Only a
        // press is sent, and the first drawn text must change.
        float x = 5 * grid.getWidth() / 135.46666f;
        float y = 52 * grid.getHeight() / 135.46666f;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        assertNotEquals(first, RunningApp.texts(grid).get(0));
    }

    private static double ratio(Comma comma) {
        // Divides by the pure fifth's 3/2, leaving the factor by which the comma narrows the
        // fifth.
        return comma.asFrequencyMult() / 1.5;
    }

    /**
     * A sum or difference with a raw comma (as Bach-Calvet-Broekaert's) narrows the fifth by the
     * product or quotient of its parts' ratios, whatever the kind of the other part.
     */
    @Test
    public void rawCommaSumsKeepTheRatiosOfTheirParts() {
        Comma raw = Comma.fromPythagoreRaw(0.5);
        Comma quarterZ = Comma.fromSyntonicFrac(1, 4);
        // Combines a syntonic part and a Pythagorean part, so that the raw comma is also checked
        // against a compound comma.
        Comma mixed = Comma.subtract(quarterZ, Comma.fromPythagoreFrac(1, 2));

        assertEquals(ratio(raw) * ratio(quarterZ), ratio(Comma.add(raw, quarterZ)), 1e-12);
        assertEquals(ratio(raw) / ratio(quarterZ), ratio(Comma.subtract(raw, quarterZ)), 1e-12);
        assertEquals(ratio(quarterZ) * ratio(raw), ratio(Comma.add(quarterZ, raw)), 1e-12);
        assertEquals(ratio(quarterZ) / ratio(raw), ratio(Comma.subtract(quarterZ, raw)), 1e-12);
        assertEquals(ratio(raw) * ratio(mixed), ratio(Comma.add(raw, mixed)), 1e-12);
        assertEquals(ratio(raw) / ratio(mixed), ratio(Comma.subtract(raw, mixed)), 1e-12);
    }
}
