/*
 * Kirnberger III as a fixed per-fifth table: DO_SOL, SOL_RE, RE_LA and LA_MI take syntonic
 * fraction -1/4, FAd_DOd takes syntonic 1 minus Pythagorean 1, and the rest are zero. The syntonic
 * parts cancel (4 × -1/4 + 1 = 0), leaving Pythagorean -1 overall.
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class KirnbergerTemperamentIII extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> { switch (f) {
        case REd_LAd:
            return Comma.zero();
        case DO_SOL:
        case SOL_RE:
        case RE_LA:
        case LA_MI:
            return Comma.fromSyntonicFrac(-1, 4);
        case FAd_DOd:
            return Comma.subtract(Comma.fromSyntonicFrac(1, 1), Comma.fromPythagoreFrac(1, 1));
        default:
            return Comma.zero();
    }};
    private String name;

    public KirnbergerTemperamentIII(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_kirnberger_iii);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Answers from the static table; the Fifths built in the constructor is a separate, editable
     * copy.
     */
    @Override
    public Comma getComma(Fifth fifth) {
        return source.getComma(fifth);
    }
}
