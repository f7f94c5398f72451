/*
 * Contract for temperaments that convert between frequencies and semitone indices around an A3
 * reference. getPowToA3 gives an index's pitch in octaves relative to 440 Hz.
 */
package com.evvovex.pianotuner.temperaments;

import com.evvovex.pianotuner.temperaments.comma.TemperamentSource;

public interface Temperaments extends TemperamentSource {
	int relativeToA3(double hz, double a3);
	double frequence(int half, double a3);
	String getName();
	default double getPowToA3(int relHalf) {
		return Math.log(frequence(relHalf, 440.0) / 440.0) / Math.log(2.0);
	}
}
