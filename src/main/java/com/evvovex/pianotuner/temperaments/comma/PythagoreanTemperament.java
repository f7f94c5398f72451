/*
 * Pythagorean temperament as a fixed table: SOLd_REd carries the whole Pythagorean -1 and every
 * other fifth is Comma.zero().
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class PythagoreanTemperament extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> {switch (f) {
        case SOLd_REd:
            return Comma.fromPythagoreFrac(-1, 1);
        default:
            return Comma.zero();
    }};

    private String name;

    public PythagoreanTemperament(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_pythagorean);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Answers from the static table rather than from the editable Fifths copy made in the
     * constructor.
     */
    @Override
    public Comma getComma(Fifth fifth) {
        return source.getComma(fifth);
    }
}
