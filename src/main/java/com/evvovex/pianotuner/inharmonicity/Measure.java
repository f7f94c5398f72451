/*
 * Builds one note's measurement from peak frames. It keeps the loudest frame's peaks and sums
 * accepted amplitudes against a limit that depends on the note. It derives the frequency and B as
 * that sum passes fixed thresholds.
 */
package com.evvovex.pianotuner.inharmonicity;

import lombok.Getter;

public class Measure implements Inharmonicity {

    @Getter
    private final int note;
    private double[][] peaks;
    private double accum;
    private Double inharmonicity;
    private final double limit;
    @Getter
    private Double frequency;

    public Measure(int note) {
        this.note = note;
        peaks = new double[3][2];
        inharmonicity = null;
        // Lower notes need more amplitude: note 50 gives 40, and note 0 gives about 379.5.
        limit = Math.exp(0.045d * (50-note))*40d;
    }

    public void accumulate(double[][] frame) {
        // Accepts a frame only if its first peak is louder than the stored one. frame must have
        // at most 3 rows.
        if (frame[0][1] > peaks[0][1]) {
            for (int i = 0; i < frame.length; i++) {
                peaks[i][0] = frame[i][0];
                peaks[i][1] = frame[i][1];

                accum += frame[i][1];
            }
        }

        double fullness = accum/limit;
        if (fullness >= 0.3) {
            frequency =  peaks[0][0];
        }
        if(fullness >= 1d && fullness < 1.5) {

            if (peaks[1][1] > 0) {
                // For example, a second peak at 200.6 over a first at 100 gives (2.006-2)/3 =
                // 0.002.
                double B = (peaks[1][0] / peaks[0][0] - 2.0) / 3.0;
                if (B > 0) inharmonicity = B;
            }
        }
    }

    public void reset() {
        peaks = new double[3][2];

        // Frequency and inharmonicity are kept; only the accumulation restarts.
        accum = 0;
    }

    public double getProgress() {
        return Math.min(1.0, accum/limit);
    }

    @Override
    public Double getInharmonicity() {
        return inharmonicity;
    }

}
