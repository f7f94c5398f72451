/*
 * Mutable bean that holds one frequency and inharmonicity pair, read through the Inharmonicity
 * getters and filled by Jackson through the setters when a tuning is read back.
 */
package com.evvovex.pianotuner.inharmonicity.serialization;

import com.evvovex.pianotuner.inharmonicity.Inharmonicity;

public class InharmonicityJson implements Inharmonicity {

    /**
     * Both fields are boxed, so they stay null when the JSON lacks them.
     */
    private Double frequency;
    private Double inharmonicity;

    @Override
    public Double getFrequency() {
        return frequency;
    }

    public void setFrequency(Double frequency) {
        this.frequency = frequency;
    }

    @Override
    public Double getInharmonicity() {
        return inharmonicity;
    }

    public void setInharmonicity(Double inharmonicity) {
        this.inharmonicity = inharmonicity;
    }
}
