/*
 * Turns a note number into a display name. NoteHolder.getTrueKey picks a letter, with U+266F as
 * the sharp sign, and NoteHolder.getTrueOctave supplies the number that follows it. A null note
 * gives an empty string.
 */
package com.evvovex.pianotuner;

import com.evvovex.pianotuner.note.NoteHolder;

public class NameManager {
    private NameManager() {
    }

    public static String getNoteName(Integer note) {
        if (note == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Keys 0 to 11 run from C to B in semitones. If getTrueKey returns 1 and getTrueOctave
        // returns 4, the result is "C♯4". A key outside 0–11 adds no letter, leaving only the
        // octave.
        switch (NoteHolder.getTrueKey(note)) {
            case 0:
                sb.append("C");
                break;
            case 1:
                sb.append("C\u266F");
                break;
            case 2:
                sb.append("D");
                break;
            case 3:
                sb.append("D\u266F");
                break;
            case 4:
                sb.append("E");
                break;
            case 5:
                sb.append("F");
                break;
            case 6:
                sb.append("F\u266F");
                break;
            case 7:
                sb.append("G");
                break;
            case 8:
                sb.append("G\u266F");
                break;
            case 9:
                sb.append("A");
                break;
            case 10:
                sb.append("A\u266F");
                break;
            case 11:
                sb.append("B");
                break;
        }
        sb.append(Integer.toString(NoteHolder.getTrueOctave(note)));
        return sb.toString();
    }
}
