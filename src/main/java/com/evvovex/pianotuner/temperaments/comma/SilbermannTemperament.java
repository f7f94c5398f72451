/*
 * Silbermann temperament as a fixed table: every fifth takes syntonic -1/6 except SOLd_REd, which
 * takes syntonic 11/6 minus Pythagorean 1. The eleven -1/6 parts cancel that 11/6, leaving
 * Pythagorean -1 in total.
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class SilbermannTemperament extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> { switch (f) {
        case SOLd_REd:
            return Comma.subtract(Comma.fromSyntonicFrac(11, 6), Comma.fromPythagoreFrac(1, 1));
        default:
            return Comma.fromSyntonicFrac(-1, 6);
    }};
    private String name;

    public SilbermannTemperament(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_silbermann);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Reads the static table; edits to the Fifths copy never show here.
     */
    @Override
    public Comma getComma(Fifth fifth) {
        return source.getComma(fifth);
    }
}
