/*
 * Result of one spectrum analysis: an optional main note and its peak frequencies.
 */
package com.evvovex.pianotuner.analysis;

public interface Analysis {

    boolean hasDefinedNote();

    Note noteOfInterest();

    double[] topFrequencies();
}
