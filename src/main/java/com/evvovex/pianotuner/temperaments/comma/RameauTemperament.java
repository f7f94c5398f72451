/*
 * Rameau temperament as a fixed table: FAd_DOd, DOd_SOLd and SI_FAd take syntonic -1/9, -1/12 and
 * -1/6, SOLd_REd and REd_LAd each take syntonic 19/18 minus Pythagorean 1/2, and the remaining
 * seven take syntonic -1/4. In 36ths the syntonic parts are -4 - 3 - 6 + 76 - 63 = 0, and the
 * Pythagorean parts total -1.
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class RameauTemperament extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> { switch (f) {
        case FAd_DOd:
            return Comma.fromSyntonicFrac(-1, 9);
        case DOd_SOLd:
            return Comma.fromSyntonicFrac(-1, 12);
        case SI_FAd:
            return Comma.fromSyntonicFrac(-1, 6);
        case SOLd_REd:
        case REd_LAd:
            return Comma.subtract(Comma.fromSyntonicFrac(19, 18), Comma.fromPythagoreFrac(1, 2));
        default:
            return Comma.fromSyntonicFrac(-1, 4);
    }};
    private String name;

    public RameauTemperament(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_rameau);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Reads the static table, not BaseTemperament's editable Fifths.
     */
    @Override
    public Comma getComma(Fifth fifth) {
        return source.getComma(fifth);
    }
}
