/*
 * Read access to one note's inharmonicity B and its measured frequency.
 */
package com.evvovex.pianotuner.inharmonicity;

public interface Inharmonicity {
    Double getInharmonicity();

    Double getFrequency();
}
