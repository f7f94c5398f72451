/*
 * Werckmeister VI as a fixed table in sevenths of a Pythagorean fraction: SOL_RE gets -4, FAd_DOd
 * -2, LAd_MId, DO_SOL and SI_FAd -1 each, RE_LA and SOLd_REd +1 each, and the rest zero. The sum
 * is (-4 - 2 - 3 + 2)/7 = -1, the same total every table here reaches.
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class WerckmeisterTemperamentVI extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> {switch (f) {
        case REd_LAd:
        case MI_SI:
            return Comma.zero();
        case SOL_RE:
            return Comma.fromPythagoreFrac(-4, 7);
        case FAd_DOd:
            return Comma.fromPythagoreFrac(-2, 7);
        case LAd_MId:
        case DO_SOL:
        case SI_FAd:
            return Comma.fromPythagoreFrac(-1, 7);
        case RE_LA:
        case SOLd_REd:
            return Comma.fromPythagoreFrac(1, 7);
        default:
            return Comma.zero();
    }};
    private String name;

    public WerckmeisterTemperamentVI(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_werckmeister_vi);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Reads the static table, not the editable Fifths copy that BaseTemperament holds.
     */
    @Override
    public Comma getComma(Fifth fifth) {
        return source.getComma(fifth);
    }
}
