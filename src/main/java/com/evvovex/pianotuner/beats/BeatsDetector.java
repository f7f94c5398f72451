/*
 * Feeds audio to Beats on a dedicated looper thread. queue slides the newest BUFFER_BYTES bytes
 * into a WINDOW_SIZE window on the caller's thread and posts a copy of that window. The worker
 * thread runs Beats.process on the copy and then asks SoundRenderer to refresh. Windows are
 * dropped until start has run and the worker has created mHandler.
 */
package com.evvovex.pianotuner.beats;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvovex.pianotuner.Constants;
import com.evvovex.pianotuner.SoundRenderer;
import com.evvovex.pianotuner.note.NoteHolder;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;

import org.apache.commons.lang3.ArrayUtils;

public enum BeatsDetector {
    INSTANCE;

    private static final int MSG_DATA = 0;

    private Handler mHandler;
    private Looper mLooper;

    private final byte[] window = new byte[Constants.WINDOW_SIZE]; // sliding window of the latest samples
    private final Beats beats = new Beats();
    private final AtomicInteger jobs = new AtomicInteger(0);

    private final Thread thread = new Thread(() -> {
        Looper.prepare();
        mLooper = Looper.myLooper();

        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == MSG_DATA) {
                    if (Objects.nonNull(msg.obj)) {
                        beats.process((byte[]) msg.obj);
                    }
                    // Keeps jobs from going below zero; each handled message frees one slot for
                    // queue.
                    if (jobs.get() > 0) jobs.decrementAndGet();
                    SoundRenderer.INSTANCE.refresh();
                }
            }
        };
        Looper.loop();
    });

    private IntPredicate scope() {
        Optional<Integer> hint = NoteHolder.INSTANCE.explorationHint();
        return freq -> !hint.isPresent() || hint.get().equals(freq);
    }

    public void start() {
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    public void queue(byte[] subWindow) {
        int keep = Constants.WINDOW_SIZE - Constants.BUFFER_BYTES;
        // Drops the oldest BUFFER_BYTES bytes by moving the rest to the front, then appends the
        // first BUFFER_BYTES bytes of subWindow, which must be at least that long.
        System.arraycopy(window, Constants.BUFFER_BYTES, window, 0, keep);
        System.arraycopy(subWindow, 0, window, keep, Constants.BUFFER_BYTES);

        // At most four windows wait at a time; later windows still update the slide but are not
        // posted. The clone keeps the posted copy unchanged by later shifts.
        if (Objects.nonNull(mHandler) && jobs.get() < 4) {
            jobs.incrementAndGet();
            mHandler.obtainMessage(MSG_DATA, ArrayUtils.clone(window)).sendToTarget();
        }
    }

}
