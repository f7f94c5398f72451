package com.evvovex.pianotuner;

import android.app.Activity;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Shows the readings on the main screen: the deviation in cents of the note being tuned, or in the
 * beats display the beat period in seconds. Callers run on the analysis threads; the views are
 * only touched on the UI thread.
 */
public enum SoundRenderer {
    INSTANCE;

    /**
     * One autocorrelation lag of Beats: 262144 samples spread over 2048 envelope columns, that is
     * 128 samples or about 2.9 ms.
     */
    private static final double LAG_SECONDS = Constants.WINDOW_SIZE / 2048d / Constants.SAMPLE_RATE;

    private volatile Activity activity;
    private volatile Consumer<Boolean> pauseCallback = paused -> { };
    private volatile String beatsReading = "";

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPauseCallback(Consumer<Boolean> pauseCallback) {
        this.pauseCallback = pauseCallback;
    }

    /**
     * From DFT: the magnitude spectrum between low and high Hz around the note's frequency center,
     * or center 0 when no note is known. From Beats: the envelope's autocorrelation, lag 0 first.
     */
    public void take(double[] data, double center, double low, double high) {
        if (DisplayChoice.INSTANCE.getChoice() == DisplayChoice.Choice.BEATS) {
            beatsReading = String.format("%.2f s", beatPeriod(data));
            return;
        }
        // Without a note there is nothing to measure: the last reading stays.
        boolean paused = center == 0;
        if (!paused) {
            show(R.id.centimes, String.format("%+.1f ¢", cents(data, center, low, high)));
        }
        runOnUiThread(current -> pauseCallback.accept(paused));
    }

    /**
     * Puts the latest beats reading on screen.
     */
    public void refresh() {
        show(R.id.seconds, beatsReading);
    }

    /**
     * The strongest frequency of the slice, bin i being low + i * (high - low) / length Hz, as
     * cents from center.
     */
    static double cents(double[] spectrum, double center, double low, double high) {
        double hz = low + refine(spectrum, highest(spectrum, 0)) * (high - low) / spectrum.length;
        return 1200 * Math.log(hz / center) / Math.log(2);
    }

    /**
     * The beat period in seconds: the lag of the highest peak after the first trough. Lag 0
     * always correlates best, so the search starts where the curve first falls below its mean;
     * the multiples of the period rise about as high as the period itself, so the first stretch
     * within a tenth of the highest peak holds it.
     */
    static double beatPeriod(double[] autocorrelation) {
        double mean = Arrays.stream(autocorrelation).average().orElse(0);
        int trough = 0;
        while (trough < autocorrelation.length - 1 && autocorrelation[trough] >= mean) {
            trough++;
        }
        double threshold = mean + 0.9 * (autocorrelation[highest(autocorrelation, trough)] - mean);
        int peak = trough;
        while (peak < autocorrelation.length - 1 && autocorrelation[peak] < threshold) {
            peak++;
        }
        for (int i = peak; i < autocorrelation.length && autocorrelation[i] >= threshold; i++) {
            if (autocorrelation[i] > autocorrelation[peak]) {
                peak = i;
            }
        }
        return refine(autocorrelation, peak) * LAG_SECONDS;
    }

    private static int highest(double[] data, int from) {
        int max = from;
        for (int i = from + 1; i < data.length; i++) {
            if (data[i] > data[max]) {
                max = i;
            }
        }
        return max;
    }

    /**
     * The top of the parabola through index i and its two neighbours.
     */
    private static double refine(double[] data, int i) {
        if (i == 0 || i == data.length - 1) {
            return i;
        }
        double left = data[i - 1];
        double right = data[i + 1];
        double curvature = left - 2 * data[i] + right;
        return curvature == 0 ? i : i + 0.5 * (left - right) / curvature;
    }

    private void show(int id, String text) {
        runOnUiThread(current -> {
            TextView view = current.findViewById(id);
            // Absent while another screen than the main one is shown.
            if (view != null) {
                view.setText(text);
            }
        });
    }

    private void runOnUiThread(Consumer<Activity> action) {
        Activity current = activity;
        if (current != null) {
            current.runOnUiThread(() -> action.accept(current));
        }
    }
}
