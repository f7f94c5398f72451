/*
 * Root object of a saved tuning: a pitch, a temperament name and a map from integer keys to
 * frequency and inharmonicity pairs, which Jackson writes and reads through the getters and
 * setters.
 */
package com.evvovex.pianotuner.inharmonicity.serialization;

import java.util.Map;

public class TuningJson {
    /**
     * Primitive, so it reads back as 0.0 when the JSON has no pitch.
     */
    private double pitch;
    private String temperament;
    /**
     * Jackson writes the Integer keys as JSON field names in text form and parses them back to
     * integers on read.
     */
    private Map<Integer, InharmonicityJson> inharmonicities;

    public double getPitch() {
        return pitch;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }


    public String getTemperament() {
        return temperament;
    }

    public void setTemperament(String temperament) {
        this.temperament = temperament;
    }

    public Map<Integer, InharmonicityJson> getInharmonicities() {
        return inharmonicities;
    }

    public void setInharmonicities(Map<Integer, InharmonicityJson> inharmonicities) {
        this.inharmonicities = inharmonicities;
    }
}
