/*
 * Temperament built from a caller's Fifths: the base class tunes from them, getComma reads them
 * through CompleteFifthsSource, and the name stays UNNAMED until setName is called.
 */
package com.evvovex.pianotuner.temperaments.comma;

import com.evvovex.pianotuner.temperaments.Fifth;

public class BuildedTemperament extends BaseTemperament implements TemperamentSource {
    public static final String UNNAMED = "unnamed";
    private String name = UNNAMED;
    private final TemperamentSource delegate;

    public BuildedTemperament(Fifths src) {
        super(src);
        delegate = new CompleteFifthsSource(src);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Comma getComma(Fifth fifth) {
        return delegate.getComma(fifth);
    }
}
