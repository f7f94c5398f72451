/*
 * Werckmeister IV as a fixed table: LAd_MId, DO_SOL, RE_LA, MI_SI and FAd_DOd take Pythagorean
 * -1/3, SOLd_REd and REd_LAd take +1/3, and the rest are zero. The total is -5/3 + 2/3 = -1.
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class WerckmeisterTemperamentIV extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> { switch (f) {
        case LAd_MId:
        case DO_SOL:
        case RE_LA:
        case MI_SI:
        case FAd_DOd:
            return Comma.fromPythagoreFrac(-1, 3);
        case DOd_SOLd:
            return Comma.zero();
        case SOLd_REd:
        case REd_LAd:
            return Comma.fromPythagoreFrac(1, 3);
        default:
            return Comma.zero();
    }};

    private String name;

    public WerckmeisterTemperamentIV(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_werckmeister_iv);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Answers from the static table, so edits to the Fifths copy in BaseTemperament never change
     * it.
     */
    @Override
    public Comma getComma(Fifth fifth) {
        return source.getComma(fifth);
    }
}
