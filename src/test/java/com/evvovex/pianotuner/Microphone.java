package com.evvovex.pianotuner;

import java.util.function.DoubleUnaryOperator;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Robolectric's microphone: MainActivity's 8-bit unsigned mono samples at 44100 Hz, taken from a
 * signal of time in seconds with values from -1 to 1, at speed times real time.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private final double speed;
    private volatile DoubleUnaryOperator signal = t -> 0;
    private long position;
    private long started;

    public Microphone(double speed) {
        this.speed = speed;
        ShadowAudioRecord.setSourceProvider(record -> this);
    }

    public void play(DoubleUnaryOperator signal) {
        this.signal = signal;
    }

    /**
     * A sine of each frequency in hz, at amplitude 0.9 shared between them.
     */
    public void play(double... hz) {
        play(t -> {
            double sum = 0;
            for (double f : hz) {
                sum += Math.sin(2 * Math.PI * f * t);
            }
            return 0.9 * sum / hz.length;
        });
    }

    public double seconds() {
        return position / (double) Constants.SAMPLE_RATE;
    }

    @Override
    public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
        if (started == 0) {
            started = System.nanoTime();
        }
        // Waits until the chunk is due, so that no chunk is dropped on the way.
        long due = started + (long) ((position + size) * 1e9 / Constants.SAMPLE_RATE / speed);
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        DoubleUnaryOperator current = signal;
        for (int i = 0; i < size; i++, position++) {
            buffer[offset + i] = (byte) (128 + Math.round(127 * current.applyAsDouble(seconds())));
        }
        return size;
    }
}
