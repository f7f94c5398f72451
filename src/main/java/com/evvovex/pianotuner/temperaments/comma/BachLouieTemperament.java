/*
 * Assigns a fixed tempering, in Pythagorean commas, to each fifth; the same table feeds both the
 * ratio splines built by the base class and getComma, and the name comes from an Android string
 * resource.
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class BachLouieTemperament extends BaseTemperament implements TemperamentSource {
    private String name;
    /**
     * Five fifths are narrowed by 1/6 P and three by 1/18 P, so the narrowings total 5/6 + 3/18 =
     * 1 Pythagorean comma; every other fifth stays pure.
     */
    private static final TemperamentSource source = fifth -> {
        switch (fifth) {
            case DO_SOL:
            case SOL_RE:
            case RE_LA:
            case LA_MI:
            case MI_SI:
                return Comma.fromPythagoreFrac(-1, 6);
            case SI_FAd:
            case FAd_DOd:
            case DOd_SOLd:
                return Comma.fromPythagoreFrac(-1, 18);
            default:
                return Comma.zero();
        }
    };

    public BachLouieTemperament(Context ctx) {
        super(new Fifths(source));
        this.name = ctx.getString(R.string.temperaments_base_bach_louie);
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
