/*
 * Holds a starting note, a semitone span and its frequency ratio in final fields, and derives the
 * ending note and an arrow label from them.
 */
package com.evvovex.pianotuner.temperaments;

import java.io.Serializable;

public class PureInterval implements Serializable {

	private final Note note;
	private final int diffNotes;
	private final double ratio;
	
	public PureInterval(Note note, int diffNotes, double ratio) {
		this.note = note;
		this.diffNotes = diffNotes;
		this.ratio = ratio;
	}
	public Note starting() {
		return note;
	}

	public int getDiffNotes() {
		return diffNotes;
	}

	public double getRatio() {
		return ratio;
	}

	public Note ending() {
		// The span is added to the note's offset above A, so E (7) plus 7 semitones gives 2, which
		// is B.
		return Note.fromRelativeToA3((note.relativeToA3 + diffNotes) % 12);
	}

	public String label() {
		return starting().getSymbol() + " ⇒ " + ending().getSymbol();
	}
	
}
