/*
 * Holds an editable comma and a selection flag for each fifth, both in EnumMaps that cover every
 * Fifth from construction on. The commas are copied once from a TemperamentSource, so later edits
 * never reach that source, and NULL gives all zeros. Callers mark fifths with toggle, then
 * setToSelection writes one Comma to every marked fifth. rotate shifts the whole table by
 * position, and resetAll goes back to zeros with nothing selected.
 */
package com.evvovex.pianotuner.temperaments.comma;

import com.evvovex.pianotuner.temperaments.Fifth;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class Fifths implements Serializable, TemperamentSource {

    /**
     * Integer positions 0 to 11, one per fifth; rotate takes positions like these as src and
     * target.
     */
    public static final int DO_SOL = 0;
    public static final int SOL_RE = 1;
    public static final int RE_LA = 2;
    public static final int LA_MI = 3;
    public static final int MI_SI = 4;
    public static final int SI_FAd = 5;
    public static final int FAd_DOd = 6;
    public static final int DOd_SOLd = 7;
    public static final int SOLd_REd = 8;
    public static final int REd_LAd = 9;
    public static final int LAd_MId = 10;
    public static final int MId_DO = 11;

    /**
     * Every fifth starts out false, so isSelected and toggle never meet a missing key.
     */
    private final EnumMap<Fifth, Boolean> selected = new EnumMap<>(initSelection());
    private final EnumMap<Fifth, Comma> commas;

    public Fifths(TemperamentSource source) {
        commas = new EnumMap<>(initComma(source));
    }

    public Fifths() {
        this(TemperamentSource.NULL);
    }

    /**
     * The map holds a value for every Fifth at all times, so get never returns null here.
     */
    public void toggle(Fifth fifth) {
        selected.put(fifth, !selected.get(fifth));
    }

    /**
     * Clears the selection first, then overwrites every comma with Comma.zero() taken from
     * TemperamentSource.NULL.
     */
    public void resetAll() {
        unselectAll();
        commas.putAll(initComma(TemperamentSource.NULL));
    }

    /**
     * Moves each comma forward by target - src positions, wrapping with floorMod. Reading from a
     * clone keeps the loop from picking up values it has already moved. Example: with src 0 and
     * target 2, index 0 goes to 2, index 10 to 0 and index 11 to 1.
     */
    public void rotate(int src, int target) {
        EnumMap<Fifth, Comma> map = commas.clone();

        IntStream.range(0, 12)
                .forEach(i -> {
                    Fifth fifth = Fifth.values()[Math.floorMod(target + i - src, 12)];
                    commas.put(fifth, map.get(Fifth.values()[i]));
                });
    }

    public void unselectAll() {
        selected.putAll(initSelection());
    }

    /**
     * Returns the selected fifths in EnumMap iteration order, which is Fifth declaration order;
     * the list is empty when nothing is selected.
     */
    public List<Fifth> getSelection() {
        return selected.entrySet()
                .stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    private Map<Fifth, Boolean> initSelection() {
        return Arrays.stream(Fifth.values())
                .collect(Collectors.toMap(Function.identity(), e -> false));
    }

    private Map<Fifth, Comma> initComma(TemperamentSource source) {
        return Arrays.stream(Fifth.values())
                .collect(Collectors.toMap(Function.identity(), source::getComma));
    }

    /**
     * Read-only view: it shows later edits, but callers cannot write through it.
     */
    public Map<Fifth, Boolean> asSelectionMap() {
        return Collections.unmodifiableMap(selected);
    }

    public Map<Fifth, Comma> asCommaMap() {
        return Collections.unmodifiableMap(commas);
    }

    /**
     * Stores the same Comma object under every selected fifth. With no selection nothing changes,
     * and the selection itself is kept.
     */
    public void setToSelection(Comma comma) {
        getSelection()
                .forEach(f -> commas.put(f, comma));
    }

    public boolean isSelected(Fifth key) {
        return selected.get(key);
    }

    public double getMult(Fifth fifth) {
        return commas.get(fifth).asFrequencyMult();
    }

    @Override
    public Comma getComma(Fifth fifth) {
        return commas.get(fifth);
    }
}
