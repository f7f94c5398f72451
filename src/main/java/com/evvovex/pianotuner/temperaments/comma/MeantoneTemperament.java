/*
 * Meantone as a fixed table: every fifth takes syntonic -1/4 except SOLd_REd, which takes syntonic
 * 11/4 minus Pythagorean 1. The eleven -1/4 parts add to -11/4 and cancel that 11/4, so the fifths
 * total Pythagorean -1.
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class MeantoneTemperament extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> { switch (f) {
        case SOLd_REd:
            return Comma.subtract(Comma.fromSyntonicFrac(11, 4), Comma.fromPythagoreFrac(1, 1));
        default:
            return Comma.fromSyntonicFrac(-1, 4);
    }};
    private String name;

    public MeantoneTemperament(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_meantone);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Reads the static table, so edits to the Fifths copy in BaseTemperament never show here.
     */
    @Override
    public Comma getComma(Fifth fifth) {
        return source.getComma(fifth);
    }
}
