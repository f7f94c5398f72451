package com.evvovex.pianotuner.pitch;

import com.evvovex.pianotuner.temperaments.Temperaments;
import com.evvovex.pianotuner.temperaments.TemperamentsFactory;

/**
 * The reference pitch of A3 and the temperament that every frequency of the app is computed with.
 * Keys are offsets from A3, as NoteHolder's.
 */
public enum PitchManager {
    INSTANCE;

    private volatile double pitch = 440.0;
    /**
     * Null until set: the factory's first temperament, Equal, stands for it then.
     */
    private volatile Temperaments temperament;

    public double getPitch() {
        return pitch;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }

    public Temperaments getTemperament() {
        Temperaments t = temperament;
        return t != null ? t : TemperamentsFactory.INSTANCE.getTemperaments(0);
    }

    public void setTemperament(Temperaments temperament) {
        this.temperament = temperament;
    }

    public double getFrequence(int key) {
        return getFrequence(key, pitch);
    }

    /**
     * The frequency of key in the current temperament, for a3 as the pitch.
     */
    public double getFrequence(int key, double a3) {
        return getTemperament().frequence(key, a3);
    }

    public int getClosestKey(double hz) {
        return getTemperament().relativeToA3(hz, pitch);
    }
}
