/*
 * Maps keys 0 to 12 semitones above a reference to frequency ratios between 1 and 2, and back,
 * using cubic splines through the thirteen ratios that a chain of tempered fifths produces.
 * Subclasses supply only the Fifths, and the two overridden lookups read splines built once in the
 * constructor.
 */
package com.evvovex.pianotuner.temperaments.comma;

import com.evvovex.pianotuner.temperaments.AbstractTemperament;
import com.evvovex.pianotuner.temperaments.Fifth;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

public abstract class BaseTemperament extends AbstractTemperament {
    private final PolynomialSplineFunction keyFromOffsetFun;
    private final PolynomialSplineFunction offsetFromKeyFun;

    protected BaseTemperament(Fifths fifths) {
        SplineInterpolator interpolator = new SplineInterpolator();

        double[] keyOffsets = new double[]{0d, 1d, 2d, 3d, 4d, 5d, 6d, 7d, 8d, 9d, 10d, 11d, 12d};
        double[] offsets = new double[13];
        offsets[0] = 1d;
        // Each step climbs a fifth, seven keys, from the previous key; where the index passes 12
        // it wraps and the ratio is halved to stay inside the octave. With every multiplier at
        // 1.5, offsets[7] is 1.5 and offsets[2] is 1.5 * 0.5 * 1.5 = 1.125.
        offsets[7] = fifths.getMult(Fifth.LA_MI);
        offsets[2] = offsets[7] * 0.5 * fifths.getMult(Fifth.MI_SI);
        offsets[9] = offsets[2] * fifths.getMult(Fifth.SI_FAd);
        offsets[4] = offsets[9] * 0.5 * fifths.getMult(Fifth.FAd_DOd);
        offsets[11] = offsets[4] * fifths.getMult(Fifth.DOd_SOLd);
        offsets[6] = offsets[11] * 0.5 * fifths.getMult(Fifth.SOLd_REd);
        offsets[1] = offsets[6] * 0.5 * fifths.getMult(Fifth.REd_LAd);
        offsets[8] = offsets[1] * fifths.getMult(Fifth.LAd_MId);
        offsets[3] = offsets[8] * 0.5 * fifths.getMult(Fifth.MId_DO);
        offsets[10] = offsets[3] * fifths.getMult(Fifth.DO_SOL);
        offsets[5] = offsets[10] * 0.5 * fifths.getMult(Fifth.SOL_RE);
        // The octave is fixed at 2, so the multiplier of RE_LA, the fifth that would close the
        // chain back to key 0, is never read.
        offsets[12] = 2d;

        // SplineInterpolator needs strictly increasing x values, so the ratios must rise with the
        // key; PolynomialSplineFunction.value throws when asked for a ratio outside 1 to 2 or a
        // key outside 0 to 12.
        keyFromOffsetFun = interpolator.interpolate(offsets, keyOffsets);
        offsetFromKeyFun = interpolator.interpolate(keyOffsets, offsets);
    }

    @Override
    protected double getKeyFromOffset(double offset) {
        return keyFromOffsetFun.value(offset);
    }

    @Override
    protected double getOffsetFromKey(double key) {
        return offsetFromKeyFun.value(key);
    }
}
