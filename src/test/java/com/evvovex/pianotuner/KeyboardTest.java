/*
 * Robolectric tests that drive the running app through RunningApp and read what the player writes
 * through Speaker. tone() wraps a user action between two quiet spells and keeps the last two
 * seconds written, the length of one tone, so frequency and amplitude are measured on one tone and
 * not on what came before it. The tests check that a picked octave and note sound at the pitch and
 * temperament set in PitchManager. They also check that the volume bar and the speaker button
 * scale the loudness, and that leaving the keys page lets the microphone path name a note again.
 */
package com.evvovex.pianotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import androidx.viewpager2.widget.ViewPager2;

import com.evvovex.pianotuner.pitch.PitchManager;
import com.evvovex.pianotuner.temperaments.TemperamentsFactory;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The keyboard and the reference tone.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    private final RunningApp app = new RunningApp();
    private final Speaker speaker = new Speaker();

    /**
     * JUnit runs this after each test, whether it passes or fails.
     */
    @After
    public void close() {
        app.close();
    }

    /**
     * Waits until nothing more is written for a fifth of a second.
     */
    private void quiet() {
        // Quiet means the count has not changed across the pause; 20 bounds how long waitFor keeps
        // trying.
        app.waitFor("the speaker to fall quiet", 20, () -> {
            int count = speaker.count();
            RunningApp.pause(200);
            return count == speaker.count();
        });
    }

    /**
     * The tone that pick plays: two seconds of it, once it is all written.
     */
    private short[] tone(Runnable pick) {
        // The same two seconds of samples that the player writes for one tone.
        int length = 2 * Constants.SAMPLE_RATE;
        // Waiting first lets the rest of an earlier tone be written, so the take below throws it
        // away.
        quiet();
        speaker.take();
        pick.run();
        app.waitFor("a whole tone", 20, () -> speaker.count() >= length);
        // Waits for the tail of the new tone, then keeps only its last length samples, dropping
        // anything written before it.
        quiet();
        short[] written = speaker.take();
        return Arrays.copyOfRange(written, written.length - length, written.length);
    }

    @Test
    public void playsThePickedKeyUntilTheKeysButtonIsPressedAgain() {
        app.touch(R.id.selectAutoButton);
        // The first touch of the auto button shows the keys page.
        assertEquals(PageAdapterKeys.PAGE_KEYS, app.<ViewPager2>view(R.id.pagerKeys).getCurrentItem());

        short[] a3 = tone(() -> {
            app.click(R.id.oct3);
            app.click(R.id.buttonA);
        });
        assertTrue(app.<ToggleButton>view(R.id.oct3).isChecked());
        assertTrue(app.<ToggleButton>view(R.id.buttonA).isChecked());
        // A3 at the default pitch of 440 Hz.
        assertEquals(440, Speaker.frequency(a3), 0.5);

        short[] c4 = tone(() -> {
            app.click(R.id.oct4);
            app.click(R.id.buttonC);
        });
        assertTrue(app.<ToggleButton>view(R.id.oct4).isChecked());
        // Picking octave 4 unchecks octave 3, so one octave is selected at a time.
        assertFalse(app.<ToggleButton>view(R.id.oct3).isChecked());
        assertTrue(app.<ToggleButton>view(R.id.buttonC).isChecked());
        // C4 is three semitones above A3: 440 * 2^(3/12) is about 523.25 Hz.
        assertEquals(523.25, Speaker.frequency(c4), 0.5);

        // A second touch returns to the blank page, and 262 Hz, an octave under C4, should then
        // read as C3.
        app.touch(R.id.selectAutoButton);
        assertEquals(PageAdapterKeys.PAGE_BLANK, app.<ViewPager2>view(R.id.pagerKeys).getCurrentItem());
        app.mic.play(262);
        app.waitFor("C3 heard", 60, () -> "C3".equals(app.text(R.id.note)));
    }

    @Test
    public void volumeBarAndSpeakerButtonSetTheLoudness() {
        app.touch(R.id.selectAutoButton);
        View bar = app.view(R.id.volumeBar);
        // Below its top 100 px, full, the bar runs down to silent.
        float half = 100 + (bar.getHeight() - 100) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, half, 0));
        // Half of full scale, 16383, within 700, about 2% of full scale.
        assertEquals(Short.MAX_VALUE / 2, Speaker.amplitude(tone(() -> app.click(R.id.buttonA))), 700);
        // Level marks are enabled up to the volume set, so at half volume vol50 is on and vol60 is
        // off.
        assertTrue(app.view(R.id.vol50).isEnabled());
        assertFalse(app.view(R.id.vol60).isEnabled());

        // The speaker button mutes: the tone is written with an amplitude of exactly 0.
        app.click(R.id.generalVolume);
        assertEquals(0, Speaker.amplitude(tone(() -> app.click(R.id.buttonA))));
        assertFalse(app.view(R.id.vol10).isEnabled());

        // A second click restores the volume set before, shown by the same half amplitude.
        app.click(R.id.generalVolume);
        assertEquals(Short.MAX_VALUE / 2, Speaker.amplitude(tone(() -> app.click(R.id.buttonA))), 700);
    }

    @Test
    public void toneFollowsPitchAndTemperament() {
        // Raising the pitch to 442 moves A3 to 442 Hz.
        PitchManager.INSTANCE.setPitch(442.0);
        app.touch(R.id.selectAutoButton);
        assertEquals(442, Speaker.frequency(tone(() -> app.click(R.id.buttonA))), 0.5);

        // The pitch goes back to 440 so that key offset 3, C4, is expected at 523.25 Hz again.
        PitchManager.INSTANCE.setPitch(440.0);
        assertEquals(523.25, Speaker.frequency(tone(() -> app.pickKey(3))), 0.5);
        PitchManager.INSTANCE.setTemperament(TemperamentsFactory.INSTANCE.getTemperaments(1));
        // Three pure fifths down from A and two octaves up: 440 * (2/3)^3 * 4.
        assertEquals(521.48, Speaker.frequency(tone(() -> app.click(R.id.buttonC))), 0.5);
    }
}
