/*
 * Vallotti temperament as a fixed table: the six fifths SI_FAd to LAd_MId are zero, and the other
 * six take Pythagorean -1/6, totalling -1. The table seeds BaseTemperament's Fifths and still
 * answers getComma after that copy is edited.
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class VallottiTemperament extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> { switch (f) {
        case SI_FAd:
        case FAd_DOd:
        case DOd_SOLd:
        case SOLd_REd:
        case REd_LAd:
        case LAd_MId:
            return Comma.zero();
        default:
            return Comma.fromPythagoreFrac(-1, 6);
    }};
    private String name;

    public VallottiTemperament(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_vallotti);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Comma getComma(Fifth fifth) {
        return source.getComma(fifth);
    }
}
