package com.evvovex.pianotuner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvovex.pianotuner.analysis.DFT;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The frequency path's twin of BeatsDetector: a single looper thread runs the DFT on snapshots of
 * a 262144-byte sliding window.
 */
public enum RawSoundHandler {
    INSTANCE;

    private static final int MSG_DATA = 0;

    private Handler mHandler;

    private final byte[] window = new byte[Constants.WINDOW_SIZE]; // sliding window of the latest samples

    {
        // Silence in unsigned 8-bit samples, so that the first chunks don't follow a step.
        Arrays.fill(window, (byte) 128);
    }
    /**
     * Counts messages queued but not yet handled; it is kept at 4 or fewer.
     */
    private final AtomicInteger jobs = new AtomicInteger(0);

    private final Thread thread = new Thread(() -> {
        Looper.prepare();
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DATA) {
                    DFT.INSTANCE.handle((byte[]) msg.obj);
                    jobs.decrementAndGet();
                }
            }
        };
        Looper.loop();
    });

    public void start() {
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    public void queue(byte[] subWindow) {
        // Drops the oldest chunk. subWindow must hold at least BUFFER_BYTES.
        int keep = Constants.WINDOW_SIZE - Constants.BUFFER_BYTES;
        System.arraycopy(window, Constants.BUFFER_BYTES, window, 0, keep);
        System.arraycopy(subWindow, 0, window, keep, Constants.BUFFER_BYTES);

        if (Objects.nonNull(mHandler) && jobs.get() < 4) {
            jobs.incrementAndGet();
            // Sends a copy, so later shifts cannot alter data being processed.
            mHandler.obtainMessage(MSG_DATA, ArrayUtils.clone(window)).sendToTarget();
        }
    }
}
