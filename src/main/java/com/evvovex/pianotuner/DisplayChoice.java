/*
 * Holds one app-wide switch between showing frequency and showing beats; toggle flips it, and it
 * starts at frequency.
 */
package com.evvovex.pianotuner;

public enum DisplayChoice {
    INSTANCE;

    public enum Choice {
        FREQ, BEATS;
    }

    private Choice choice = Choice.FREQ;

    public Choice getChoice() {
        return choice;
    }

    public void toggle() {
        if (choice == Choice.FREQ) {
            choice = Choice.BEATS;
        } else if (choice == Choice.BEATS) {
            choice = Choice.FREQ;
        }
    }
}
