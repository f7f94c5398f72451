/*
 * Edits a Fifths in place: angles toggle which fifths are selected, a comma can be assigned to the
 * selection, and build wraps that same instance in a BuildedTemperament.
 */
package com.evvovex.pianotuner.temperaments.comma;

import com.evvovex.pianotuner.temperaments.Fifth;
import com.evvovex.pianotuner.temperaments.Temperaments;

import java.util.Map;

public class CustomTemperamentBuilder {
    private final Fifths selection;

    public CustomTemperamentBuilder(Fifths src) {
        this.selection = src;
    }

    public void onAngle(double angle) {
        final Fifth fifth = Fifth.fromAngle(angle);
        selection.toggle(fifth);
    }

    public int getSelectionCount() {
        return selection.getSelection().size();
    }

    public void attributeSelection(Comma remain) {
        selection.setToSelection(remain);
    }

    public boolean isSelected(Fifth fifth) {
        return selection.asSelectionMap().get(fifth);
    }

    public Comma getComma(Fifth fifth) {
        return selection.asCommaMap().get(fifth);
    }

    public Comma getRemainder() {
        // The sum starts from 1 P, so the remainder is zero when the commas total -1 P; with the
        // Bach-Louie commas, 1 - 5/6 - 3/18 = 0.
        return selection.asCommaMap().values().stream().reduce(Comma.fromPythagoreFrac(1, 1), Comma::add);
    }

    public Comma getRemainderForUnselected() {
        return selection.asCommaMap().entrySet().stream().filter(entry -> !selection.isSelected(entry.getKey())).map(Map.Entry::getValue).reduce(Comma.fromPythagoreFrac(1, 1), Comma::add);
    }

    public void reset() {
        selection.resetAll();
    }

    public void unselectAll() {
        selection.unselectAll();
    }

    public Temperaments build() {
        return new BuildedTemperament(selection);
    }
}
