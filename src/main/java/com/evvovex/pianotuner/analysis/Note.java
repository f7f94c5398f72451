/*
 * Immutable key number holding the intensity of its main peak and the keys of its scanned
 * partials.
 */
package com.evvovex.pianotuner.analysis;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Note {

    final int note;
    final double intensity;
    final List<Integer> partials;

    public Note(int note, double intensity, List<Integer> partials) {
        this.note = note;
        this.intensity = intensity;
        this.partials = Collections.unmodifiableList(partials);
    }

    /**
     * True when 12 * 2^(|a-b|/12), truncated, is divisible by 12. Differences of 0, 12 and 24 give
     * 12, 24 and 48, so they are true; a difference of 7 gives 17.98, truncated to 17, so it is
     * false.
     */
    public static boolean arePartials(int a, int b) {
        int p = a - b;

        double dist = Math.pow(2, Math.abs(p) / 12d) * 12d;

        return (int) dist % 12 == 0;
    }

    public int getNote() {
        return note;
    }

    public double getIntensity() {
        return intensity;
    }

    public List<Integer> getPartials() {
        return partials;
    }

    public enum NoteComparator implements Comparator<Note> {
        INSTANCE;

        @Override
        public int compare(Note n, Note m) {
            return Integer.compare(n.note, m.note);
        }
    }
}
