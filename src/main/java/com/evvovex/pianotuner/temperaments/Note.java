/*
 * Lists the twelve notes in circle-of-fifths order, each with that position and its semitone
 * distance above A within one octave. Both lookups wrap any integer modulo 12 before searching.
 */
package com.evvovex.pianotuner.temperaments;

import com.evvovex.pianotuner.temperaments.comma.IntervalesKind;

public enum Note {
	DO("C", 0, 3),
	SOL("G", 1, 10),
	RE("D", 2, 5),
	LA("A", 3, 0),
	MI("E", 4, 7),
	SI("B", 5, 2),
	FAd("F♯", 6, 9),
	DOd("C♯", 7, 4),
	SOLd("G♯", 8, 11),
	REd("D♯", 9, 6),
	LAd("B♭", 10, 1),
	MId("F", 11, 8);

	public final int ordinal;
	public final int relativeToA3;
	private final String symbol;
	
	private Note(String symbol, int ord, int rel) {
		this.symbol = symbol;
		this.ordinal = ord;
		this.relativeToA3 = rel;
	}

	public static Note fromRelativeToA3(int n) {
		// floorMod keeps negative input in range, so -1 maps to 11, which is G♯.
		int i = Math.floorMod(n, 12);
		for (Note s : values()) {
			if (s.relativeToA3 == i) {
				return s;
			}
		}
		throw new RuntimeException("?");
	}

	public static Note fromOrdinal(int n) {
		int i = Math.floorMod(n, 12);
		for (Note s : values()) {
			if (s.ordinal == i) {
				return s;
			}
		}
		throw new RuntimeException("?");
	}
	
	public String getSymbol() {
		return symbol;
	}
	
	/**
	 * The interval kind decides which pure interval begins on this note.
	 */
	public PureInterval getStartingInterval(IntervalesKind intervalType) {
		return intervalType.getStartingInterval(this);
	}
	
}
