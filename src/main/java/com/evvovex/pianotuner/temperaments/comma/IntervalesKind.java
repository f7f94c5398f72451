/*
 * Lists pure intervals by frequency ratio, semitone distance and display label, and builds a
 * PureInterval from a note plus the first two. The constants come in inversion pairs whose ratios
 * multiply to 2 and whose distances add to 12, e.g. FIFTH 3/2 with 7 and FOURTH 4/3 with 5.
 */
package com.evvovex.pianotuner.temperaments.comma;

import com.evvovex.pianotuner.temperaments.Note;
import com.evvovex.pianotuner.temperaments.PureInterval;

public enum IntervalesKind {
    FIFTH(3. / 2., 7, "Fifth"),
    FOURTH(4. / 3., 5, "Fourth"),
    MAJ_THIRD(5. / 4., 4, "Maj. Third"),
    MIN_THIRD(6. / 5., 3, "Min. Third"),
    MAJ_SIXTH(5. / 3., 9, "Maj. Sixth"),
    MIN_SIXTH(8. / 5., 8, "Min. Sixth");

    public final double ratio;
    public final int diffNotes;
    public final String displayName;

    IntervalesKind(double ratio, int diffNotes, String displayName) {
        this.ratio = ratio;
        this.diffNotes = diffNotes;
        this.displayName = displayName;
    }

    public PureInterval getStartingInterval(Note note) {
        return new PureInterval(note, diffNotes, ratio);
    }
}
