/*
 * Kirnberger II as a fixed per-fifth table: RE_LA and LA_MI take syntonic fraction -1/2, FAd_DOd
 * takes syntonic 1 minus Pythagorean 1, and every other fifth is zero. The syntonic parts cancel
 * (-1/2 - 1/2 + 1 = 0), leaving Pythagorean -1 overall.
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class KirnbergerTemperamentII extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> { switch (f) {
        case DOd_SOLd:
            return Comma.zero();
        case RE_LA:
        case LA_MI:
            return Comma.fromSyntonicFrac(-1, 2);
        case FAd_DOd:
            return Comma.subtract(Comma.fromSyntonicFrac(1, 1), Comma.fromPythagoreFrac(1, 1));
        default:
            return Comma.zero();
    }};
    private String name;

    public KirnbergerTemperamentII(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_kirnberger_ii);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Reads the static table, not the Fifths copy held by BaseTemperament, so edits made there
     * never show here.
     */
    @Override
    public Comma getComma(Fifth fifth) {
        return source.getComma(fifth);
    }
}
