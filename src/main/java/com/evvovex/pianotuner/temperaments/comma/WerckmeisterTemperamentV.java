/*
 * Werckmeister V as a fixed table: DOd_SOLd, FAd_DOd, LA_MI, RE_LA and MId_DO take Pythagorean
 * -1/4, SOLd_REd takes +1/4, and the rest are zero. The fifths total -5/4 + 1/4 = -1.
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class WerckmeisterTemperamentV extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> {switch (f) {
        case SI_FAd:
        case DO_SOL:
            return Comma.zero();
        case SOLd_REd:
            return Comma.fromPythagoreFrac(1, 4);
        case DOd_SOLd:
        case FAd_DOd:
        case LA_MI:
        case RE_LA:
        case MId_DO:
            return Comma.fromPythagoreFrac(-1, 4);
        default:
            return Comma.zero();
    }};
    private String name;

    public WerckmeisterTemperamentV(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_werckmeister_v);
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
