package com.evvovex.pianotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4: the keyboard and the reference tone.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    private final RunningApp app = new RunningApp();
    private final Speaker speaker = new Speaker();

    @After
    public void close() {
        app.close();
    }

    /**
     * The tone of the last key picked: the last two seconds written, once the writing stopped.
     */
    private short[] tone() {
        int length = 2 * Constants.SAMPLE_RATE;
        app.waitFor("a whole tone", 20, () -> {
            int count = speaker.count();
            SystemClock.sleep(50);
            return count >= length && count == speaker.count();
        });
        short[] written = speaker.take();
        return Arrays.copyOfRange(written, written.length - length, written.length);
    }

    @Test
    public void playsThePickedKeyUntilTheKeysButtonIsPressedAgain() {
        app.touch(R.id.selectAutoButton);
        assertEquals(PageAdapterKeys.PAGE_KEYS, app.<ViewPager2>view(R.id.pagerKeys).getCurrentItem());

        app.click(R.id.oct3);
        app.click(R.id.buttonA);
        assertTrue(app.<ToggleButton>view(R.id.oct3).isChecked());
        assertTrue(app.<ToggleButton>view(R.id.buttonA).isChecked());
        assertEquals(440, Speaker.frequency(tone()), 0.5);

        app.click(R.id.oct4);
        app.click(R.id.buttonC);
        assertTrue(app.<ToggleButton>view(R.id.oct4).isChecked());
        assertFalse(app.<ToggleButton>view(R.id.oct3).isChecked());
        assertTrue(app.<ToggleButton>view(R.id.buttonC).isChecked());
        assertEquals(523.25, Speaker.frequency(tone()), 0.5);

        app.touch(R.id.selectAutoButton);
        assertEquals(PageAdapterKeys.PAGE_BLANK, app.<ViewPager2>view(R.id.pagerKeys).getCurrentItem());
        app.mic.play(262);
        app.waitFor("C3 heard", 30, () -> "C3".equals(app.text(R.id.note)));
    }

    @Test
    public void volumeBarAndSpeakerButtonSetTheLoudness() {
        app.touch(R.id.selectAutoButton);
        View bar = app.view(R.id.volumeBar);
        // Below its top 100 px, full, the bar runs down to silent.
        float half = 100 + (bar.getHeight() - 100) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, half, 0));
        app.click(R.id.buttonA);
        assertEquals(Short.MAX_VALUE / 2, Speaker.amplitude(tone()), 700);
        assertTrue(app.view(R.id.vol50).isEnabled());
        assertFalse(app.view(R.id.vol60).isEnabled());

        app.click(R.id.generalVolume);
        app.click(R.id.buttonA);
        assertEquals(0, Speaker.amplitude(tone()));
        assertFalse(app.view(R.id.vol10).isEnabled());

        app.click(R.id.generalVolume);
        app.click(R.id.buttonA);
        assertEquals(Short.MAX_VALUE / 2, Speaker.amplitude(tone()), 700);
    }
}
