/*
 * Converts between a frequency and a signed semitone index around an A3 reference by splitting
 * values into whole octaves and an in-octave part, handing only the in-octave mapping to the two
 * abstract hooks that subclasses supply.
 */
package com.evvovex.pianotuner.temperaments;

public abstract class AbstractTemperament implements Temperaments {

    protected static double ln2 = Math.log(2);
    protected static double commaP = Math.pow(3, 12) / Math.pow(2, 19);
    protected static double commaZ = 1.0125;
    protected static double Schisma = commaP /commaZ;

    @Override
    public int relativeToA3(double hz, double a3) {
        double relative = hz / a3;
        // Splits the ratio into whole octaves and a remainder offset in [1, 2). Example: 880 Hz
        // over 440 gives octave 1, offset 1.
        double octaveNo = Math.floor(Math.log(relative) / ln2);
        double offset = relative / Math.pow(2, octaveNo);
        return (int) (octaveNo * 12 + Math.round(getKeyFromOffset(offset)));
    }

    @Override
    public double frequence(int relativeToA3, double a3) {
        // Flooring the division keeps negative indices in the octave below, so -1 gives octave -1
        // and key 11.
        double octaveNo = Math.floor(relativeToA3 / 12d);
        return a3 * getOffsetFromKey(relativeToA3 - 12 * octaveNo) * Math.pow(2, octaveNo);
    }

    protected abstract double getKeyFromOffset(double offset);

    protected abstract double getOffsetFromKey(double i);
}
