/*
 * Equal temperament: each fifth gets Comma.PythagoreFrac(-1, 12), so twelve fifths total -1. The
 * static table seeds a new Fifths for BaseTemperament, but getComma reads the table itself, so
 * edits to that Fifths never reach it.
 */
package com.evvovex.pianotuner.temperaments.comma;

import android.content.Context;

import com.evvovex.pianotuner.R;
import com.evvovex.pianotuner.temperaments.Fifth;

public class EqualTemperament extends BaseTemperament implements TemperamentSource {

    private static final TemperamentSource source = f -> new Comma.PythagoreFrac(-1, 12);
    private String name;

    public EqualTemperament(Context ctx) {
        super(new Fifths(source));
        name = ctx.getString(R.string.temperaments_base_equal);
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
