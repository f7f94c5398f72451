/*
 * Holds shared audio and display constants; the private constructor blocks instantiation.
 */
package com.evvovex.pianotuner;

public class Constants {

    public static final int SAMPLE_RATE = 44100;
    /**
     * 4096 * 64 = 262144 samples, about 5.9 seconds of audio at 44100 Hz.
     */
    public static final int WINDOW_SIZE = 4096 * 64;
    public static final int NOTE_WINDOW_WIDTH = 1024;
    // 24th root of two
    public static final double halfToneSemiProgress = Math.pow(2.0, 1.0 / 24.0);
    public static final double halfToneShowPower = 24.0;
    public static final int BUFFER_BYTES = 4096;

    // no instance possible
    private Constants() {}
}
