/*
 * Builds a temperament from a fixed table of twelve pitches by measuring how far each fifth of the
 * circle departs from a pure 3/2, in comma units. The resulting Comma values feed a Fifths object
 * that is handed to BaseTemperament, and the instance getComma answers from the same lookup.
 */
package com.evvovex.pianotuner.temperaments;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.comma.BaseTemperament;
import com.evvovex.pianotuner.temperaments.comma.Comma;
import com.evvovex.pianotuner.temperaments.comma.Fifths;
import com.evvovex.pianotuner.temperaments.comma.TemperamentSource;

public class BachCalvetBroekaertTemperament extends BaseTemperament implements TemperamentSource {

    private static final double[] freqs = {
        175.61,
        184.71,
        196.64,
        207.8,
        220.0,
        234.02,
        246.28,
        262.83,
        277.07,
        293.98,
        311.9,
        329.03
    };

    /**
     * Log of the comma fraction, used as the divisor that turns a log ratio into comma units.
     */
    private static final double QUOT = Math.log(Comma.PythagoreFrac.FRAC.frac());

    /**
     * Static so the constructor's super call can pass it before any instance field exists.
     */
    private static final TemperamentSource source = (s) -> {
        switch (s) {
            // The switch reads index 7 as C and 2 as G, so G is doubled to sit above C: 2 × 196.64
            // / 262.83 ≈ 1.4963, just narrow of 1.5, giving a negative comma value. Cases without
            // the doubling already have the upper note at the larger index.
            case DO_SOL: return Comma.fromPythagoreRaw(getComma(2.0 * freqs[2] / freqs[7]));
            case SOL_RE: return Comma.fromPythagoreRaw(getComma(freqs[9] / freqs[2]));
            case RE_LA: return Comma.fromPythagoreRaw(getComma(2.0 * freqs[4] / freqs[9]));
            case LA_MI: return Comma.fromPythagoreRaw(getComma(freqs[11] / freqs[4]));
            case MI_SI: return Comma.fromPythagoreRaw(getComma(2.0 * freqs[6] / freqs[11]));
            case SI_FAd: return Comma.fromPythagoreRaw(getComma(2.0 * freqs[1] / freqs[6]));
            case FAd_DOd: return Comma.fromPythagoreRaw(getComma(freqs[8] / freqs[1]));
            case DOd_SOLd: return Comma.fromPythagoreRaw(getComma(2.0 * freqs[3] / freqs[8]));
            case SOLd_REd: return Comma.fromPythagoreRaw(getComma(freqs[10] / freqs[3]));
            case REd_LAd: return Comma.fromPythagoreRaw(getComma(2.0 * freqs[5] / freqs[10]));
            case LAd_MId: return Comma.fromPythagoreRaw(getComma(2.0 * freqs[0] / freqs[5]));
            case MId_DO: return Comma.fromPythagoreRaw(getComma(freqs[7] / freqs[0]));
            // Every Fifth constant has a case, so this branch is reached only if Fifth gains
            // constants.
            default:
                throw new UnsupportedOperationException();

        }
    };

    private String name;

    public BachCalvetBroekaertTemperament(Context context) {
        super(new Fifths(source));
        // The display name is resolved once from resources at construction.
        this.name = context.getString(R.string.temperaments_base_bach_calvet_broekaert);
    }

    @Override
    public String getName() {
        return name;
    }

    // Deviation of the fifth ratio from a pure 3/2, expressed in Pythagorean commas
    private static double getComma(double ratio) {
        return Math.log(ratio / 1.5) / QUOT;
    }

    /**
     * Overloads the static getComma(double) by parameter type and delegates to the shared source
     * lambda.
     */
    @Override
    public Comma getComma(Fifth s) {
        return source.getComma(s);
    }

}
