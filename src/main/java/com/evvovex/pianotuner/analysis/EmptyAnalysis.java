/*
 * Analysis with no note and no peaks; noteOfInterest returns null, so callers check hasDefinedNote
 * first.
 */
package com.evvovex.pianotuner.analysis;

public class EmptyAnalysis implements Analysis {

    @Override
    public boolean hasDefinedNote() {
        return false;
    }

    @Override
    public Note noteOfInterest() {
        return null;
    }

    @Override
    public double[] topFrequencies() {
        return new double[0];
    }

}
