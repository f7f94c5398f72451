/*
 * Collects the bytes the app writes to Robolectric's AudioTracks, registering itself as a listener
 * when it is built. The collected bytes are read back as 16-bit samples in native order, and take
 * also empties the buffer. The static helpers measure a frequency and a peak amplitude from
 * samples.
 */
package com.evvovex.pianotuner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's speaker: what the app writes to its AudioTracks, as 16-bit samples at 44100 Hz.
 */
public class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    public Speaker() {
        ShadowAudioTrack.addAudioDataListener(this);
    }

    @Override
    public synchronized void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
        // Synchronized with count and take, so that a take never splits a write.
        written.write(data, 0, data.length);
    }

    public synchronized int count() {
        // Two bytes to a sample.
        return written.size() / 2;
    }

    public synchronized short[] take() {
        ShortBuffer buffer = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer();
        short[] samples = new short[buffer.remaining()];
        buffer.get(samples);
        written.reset();
        return samples;
    }

    /**
     * From the rising zero crossings: their count less one over the time between the first and
     * the last.
     */
    public static double frequency(short[] samples) {
        double first = -1;
        double last = -1;
        int crossings = 0;
        for (int i = 1; i < samples.length; i++) {
            if (samples[i - 1] < 0 && samples[i] >= 0) {
                // Interpolates where the line between the two samples crosses zero: -100 then 300
                // gives a crossing at i - 1 + 0.25.
                double at = i - 1 + samples[i - 1] / (double) (samples[i - 1] - samples[i]);
                first = first < 0 ? at : first;
                last = at;
                crossings++;
            }
        }
        // For example, 11 crossings spanning 1000 samples give 10 · 44100 / 1000 = 441 Hz; with
        // fewer than two crossings the result is not a number or infinite.
        return (crossings - 1) * (double) Constants.SAMPLE_RATE / (last - first);
    }

    public static int amplitude(short[] samples) {
        int max = 0;
        for (short sample : samples) {
            // The short is widened to int first, so -32768 counts as 32768.
            max = Math.max(max, Math.abs(sample));
        }
        return max;
    }
}
