/*
 * Callback that receives the current measure's progress, capped at 1.
 */
package com.evvovex.pianotuner.inharmonicity;

public interface ProgressListener {
    void showProgress(double progress);
}
