/*
 * Immutable frequency and intensity of one detected peak; intensityComparator orders two peaks by
 * intensity alone, with Double.compare's sign convention.
 */
package com.evvovex.pianotuner.analysis;

public class Peak {
    private final double frequency;
    private final double intensity;

    public Peak(double frequency, double intensity) {
        this.frequency = frequency;
        this.intensity = intensity;
    }

    public double getFrequency() {
        return frequency;
    }

    public double getIntensity() {
        return intensity;
    }

    public int intensityComparator(Peak peak) {
        return Double.compare(intensity, peak.intensity);
    }
}
