/*
 * Answers getComma from the map that Fifths.asCommaMap returns at construction; a fifth missing
 * from that map yields null.
 */
package com.evvovex.pianotuner.temperaments.comma;

import com.evvovex.pianotuner.temperaments.Fifth;

import java.util.Map;

public class CompleteFifthsSource implements TemperamentSource {
    private final Map<Fifth, Comma> fifths;

    public CompleteFifthsSource(Fifths src) {
        this.fifths = src.asCommaMap();
    }

    @Override
    public Comma getComma(Fifth fifth) {
        return this.fifths.get(fifth);
    }
}
