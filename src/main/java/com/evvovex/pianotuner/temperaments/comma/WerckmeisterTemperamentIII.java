/*
 * Werckmeister III as a fixed table: DO_SOL, SOL_RE, RE_LA and SI_FAd, the four fifths not listed
 * as zero, each take Pythagorean -1/4 for a total of -1. All others are Comma.zero().
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class WerckmeisterTemperamentIII extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> {switch (f) {
        case MI_SI:
        case LA_MI:
        case FAd_DOd:
        case DOd_SOLd:
        case SOLd_REd:
        case REd_LAd:
        case LAd_MId:
        case MId_DO:
            return Comma.zero();
        default:
            return Comma.fromPythagoreFrac(-1, 4);
    }};
    private String name;

    public WerckmeisterTemperamentIII(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_werckmeister_iii);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Reads the static table, not the editable Fifths copy held by BaseTemperament.
     */
    @Override
    public Comma getComma(Fifth fifth) {
        return source.getComma(fifth);
    }
}
