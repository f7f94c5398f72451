package com.evvovex.pianotuner.note;

/**
 * Callback that receives each published note, with null meaning none, and whether it came from
 * user input.
 */
public interface NoteListener {
    void acceptsNote(Integer note, boolean fromUser);
}
