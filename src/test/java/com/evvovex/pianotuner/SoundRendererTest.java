/*
 * Checks SoundRenderer's readings on synthetic data: cents taken from a spectrum, a beat period
 * taken from an autocorrelation, and the labels after take is called directly on the instance. No
 * microphone feeds the activity, so only these calls change the labels.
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
 * The readings of the tuning display: cents, beat periods and the pause on a lost note.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundRendererTest {

    private final RunningApp app = new RunningApp(false);

    @After
    public void close() {
        app.close();
    }

    /**
     * 100 bins from 430 to 450 Hz, with a peak of width 1 Hz at hz.
     */
    private static double[] spectrum(double hz) {
        double[] spectrum = new double[100];
        for (int i = 0; i < spectrum.length; i++) {
            // Bin i is 430 + 0.2i Hz. A peak at 445 falls exactly on bin 75, while 438.05 falls
            // between bins 40 and 41.
            double x = 430 + i * 0.2 - hz;
            spectrum[i] = Math.exp(-x * x / 2);
        }
        return spectrum;
    }

    @Test
    public void centsOfTheStrongestFrequencyBetweenBins() {
        // The expected values are 1200·log2(445/440) ≈ 19.56 and 1200·log2(438.05/440) ≈ -7.69
        // cents.
        assertEquals(19.56, SoundRenderer.cents(spectrum(445), 440, 430, 450), 0.05);
        assertEquals(-7.69, SoundRenderer.cents(spectrum(438.05), 440, 430, 450), 0.05);
    }

    @Test
    public void beatPeriodIsTheFirstPeakPastLagZeroNotAMultiple() {
        double[] autocorrelation = new double[1024];
        for (int lag = 0; lag < autocorrelation.length; lag++) {
            // 172.27 lags of 128 samples: 0.5 s; the later peaks a little higher.
            autocorrelation[lag] = 40000 + 1000 * Math.cos(2 * Math.PI * lag / 172.27) + lag * 0.01;
        }
        // A period of 172.27 lags times 128 samples over 44100 Hz is 0.5 s. The rising trend makes
        // the peaks at its multiples higher, so the largest peak would be the wrong one.
        assertEquals(0.5, SoundRenderer.beatPeriod(autocorrelation), 0.002);
    }

    @Test
    public void aLostNoteKeepsTheLastReadingAndShowsThePause() {
        SoundRenderer.INSTANCE.take(spectrum(445), 440, 430, 450);
        app.idle();
        assertEquals("+19.6 ¢", app.text(R.id.centimes));
        assertFalse(app.shown(R.id.pause));

        // An empty spectrum keeps the last cents label and shows the pause until a peak returns.
        SoundRenderer.INSTANCE.take(new double[65536], 0, 0, 0);
        app.idle();
        assertEquals("+19.6 ¢", app.text(R.id.centimes));
        assertTrue(app.shown(R.id.pause));

        SoundRenderer.INSTANCE.take(spectrum(440), 440, 430, 450);
        app.idle();
        assertEquals("+0.0 ¢", app.text(R.id.centimes));
        assertFalse(app.shown(R.id.pause));
    }
}
