/*
 * Immutable pair of a note index and the intensity it was detected with, the unit that NoteHolder
 * pushes through its voting window.
 */
package com.evvovex.pianotuner.note;

public class BaseNote {
    private final int note;
    private final double intensity;

    public BaseNote(int note, double intensity) {
        this.note = note;
        this.intensity = intensity;
    }

    public int getNote() {
        return note;
    }

    public double getIntensity() {
        return intensity;
    }
}
