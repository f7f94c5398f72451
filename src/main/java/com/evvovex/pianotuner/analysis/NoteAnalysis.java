/*
 * Analysis holding at most one note and a list of peak frequencies in which close values are
 * merged.
 */
package com.evvovex.pianotuner.analysis;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class NoteAnalysis implements Analysis {

    private final List<Double> peaks = new LinkedList<>();

    private Optional<Note> note = Optional.empty();

    public void addNote(Note note) {
        this.note = Optional.of(note);
    }

    /**
     * Removes each stored peak within 0.09% of the new one, measured against the stored value,
     * then appends the new one, so the latest close frequency wins: adding 440.3 after 440
     * replaces it, since 0.3 / 440 is about 0.00068.
     */
    public void addPeak(double peak) {
        Iterator<Double> ps = peaks.iterator();

        while (ps.hasNext()) {
            double p = ps.next();

            if (Math.abs(peak - p) / p < .0009d) {
                ps.remove();
            }
        }

        peaks.add(peak);
    }

    @Override
    public boolean hasDefinedNote() {
        return note.isPresent();
    }

    /**
     * Throws NoSuchElementException unless addNote was called; check hasDefinedNote first.
     */
    @Override
    public Note noteOfInterest() {
        return note.get();
    }

    @Override
    public double[] topFrequencies() {
        return peaks.stream().mapToDouble(p -> p).toArray();
    }

}
