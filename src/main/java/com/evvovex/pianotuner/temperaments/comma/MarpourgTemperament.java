/*
 * Marpourg temperament as a fixed table: the five fifths FAd_DOd to LAd_MId each take syntonic
 * 7/20 minus Pythagorean 1/5, and the remaining seven take syntonic -1/4. The syntonic parts
 * cancel (5 × 7/20 = 7/4 against 7 × -1/4), and the Pythagorean parts total -1.
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class MarpourgTemperament extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> { switch (f) {
        case FAd_DOd:
        case DOd_SOLd:
        case SOLd_REd:
        case REd_LAd:
        case LAd_MId:
            return Comma.subtract(Comma.fromSyntonicFrac(7, 20), Comma.fromPythagoreFrac(1, 5));
        default:
            return Comma.fromSyntonicFrac(-1, 4);
    }};
    private String name;

    public MarpourgTemperament(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_marpourg);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Reads the static table; the constructor's Fifths is an independent copy.
     */
    @Override
    public Comma getComma(Fifth fifth) {
        return source.getComma(fifth);
    }
}
