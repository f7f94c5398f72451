/*
 * Runs spectrum analysis on one background thread with its own Looper. handle() posts each
 * spectrum Mat as a message, and the handler builds an analysis, either narrowed to NoteHolder's
 * exploration hint or by a wide scan. It publishes that analysis to NoteHolder and, while an
 * inharmonicity measurement runs, feeds the same frame to InharmonicityManager. A shared job
 * counter caps how many spectra wait in the queue, and spectra turned away are released at once.
 * start() must run before handle() can queue anything, since mHandler stays null until the thread
 * has built it.
 */
package com.evvovex.pianotuner.analysis;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvovex.pianotuner.inharmonicity.InharmonicityManager;
import com.evvovex.pianotuner.note.NoteHolder;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;

import org.opencv.core.Mat;

public enum NoteDetector {
    INSTANCE;

    private static final int MSG_DATA = 0;

    private final Thread thread;
    /**
     * Spectra posted but not yet handled: handle() increments it before sending, and the handler
     * decrements it after every MSG_DATA, the null case included.
     */
    private final AtomicInteger jobs = new AtomicInteger(0);

    /**
     * Assigned on the worker thread but read by callers of handle(), hence volatile; it is null
     * until the thread has prepared its Looper.
     */
    private volatile Handler mHandler;
    private Looper mLooper;

    /**
     * Rebuilt for each spectrum and used only on the worker thread.
     */
    private AnalysisBuilder analysisBuilder;

    NoteDetector() {
        // The thread is only created here; start() launches it, and Looper.loop() then keeps it
        // serving messages.
        thread = new Thread(() -> {
            Looper.prepare();
            mLooper = Looper.myLooper();

            mHandler = new Handler(mLooper) {
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_DATA) {
                        if (Objects.nonNull(msg.obj)) {
                            Mat spectrum = (Mat) msg.obj;

                            analysisBuilder = AnalysisBuilder.fromSpectrum(spectrum);
                            NoteHolder.INSTANCE.explorationHint()
                                    .ifPresentOrElse(hint -> analysisBuilder.lookupPartials(hint),
                                            () -> analysisBuilder.wideScan());

                            var analysis = analysisBuilder.forNotes();

                            NoteHolder.INSTANCE.setAnalysis(analysis);

                            // While measuring, a frame without a defined note ends the measurement
                            // instead of being accumulated.
                            if (InharmonicityManager.INSTANCE.isMeasuring()) {
                                if (analysis.hasDefinedNote()) {
                                    InharmonicityManager.INSTANCE
                                            .accumulate(analysisBuilder.forAccumulation(analysis.noteOfInterest()), analysis.noteOfInterest());
                                } else {
                                    InharmonicityManager.INSTANCE.stop();
                                }
                            }

                            // Once queued, the spectrum belongs to the handler, which frees its
                            // native memory after analysis and accumulation have used it.
                            spectrum.release();
                        } else {
                            // A null spectrum publishes an EmptyAnalysis instead.
                            NoteHolder.INSTANCE.setAnalysis(new EmptyAnalysis());
                        }

                        // Runs on both branches, so a null message also frees a queue slot.
                        jobs.decrementAndGet();
                    }
                }
            };

            Looper.loop();
        });
    }

    private IntPredicate scope() {
        Optional<Integer> partialHint = NoteHolder.INSTANCE.explorationHint();

        return (int n) -> !partialHint.isPresent() || partialHint.get().equals(n);
    }

    public void start() {
        // Thread.start() throws IllegalThreadStateException if called twice, so repeated start()
        // calls are ignored while the thread is alive.
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    public void handle(Mat spectrum) {
        // Accepts the spectrum only when the worker is ready and fewer than four jobs are pending;
        // otherwise it is released here, so the caller hands over ownership in every case.
        if (Objects.nonNull(mHandler) && jobs.get() < 4) {
            // Incremented before sending, so the handler's decrement can never run first.
            jobs.incrementAndGet();
            mHandler.obtainMessage(MSG_DATA, spectrum).sendToTarget();
        } else {
            if (Objects.nonNull(spectrum)) {
                spectrum.release();
            }
        }
    }
}
