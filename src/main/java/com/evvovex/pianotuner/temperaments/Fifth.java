/*
 * Enumerates the twelve fifths of the circle in order, each with its position and an arrow label,
 * and maps an angle or any integer index onto a fifth by wrapping modulo twelve.
 */
package com.evvovex.pianotuner.temperaments;

public enum Fifth {
    DO_SOL(0, "C ⇒ G"),
    SOL_RE(1, "G ⇒ D"),
    RE_LA(2, "D ⇒ A"),
    LA_MI(3, "A ⇒ E"),
    MI_SI(4, "E ⇒ B"),
    SI_FAd(5, "B ⇒ F♯"),
    FAd_DOd(6, "F♯ ⇒ C♯"),
    DOd_SOLd(7, "C♯ ⇒ G♯"),
    SOLd_REd(8, "G♯ ⇒ D♯"),
    REd_LAd(9, "D♯/E♭ ⇒ B♭"),
    LAd_MId(10, "B♭ ⇒ F"),
    MId_DO(11, "F ⇒ C");

    public final int ordinal;
    public final String displayName;

    Fifth(int i, String displayName) {
        this.ordinal = i;
        this.displayName = displayName;
    }

    public static Fifth fromAngle(double angle) {
        // The angle is in radians and each fifth covers a 2π/12 sector, so π/2 gives index 3,
        // LA_MI.
        return fromIndex((int)Math.floor((Fifth.values().length * angle / Math.PI / 2)));
    }

    public static Fifth fromIndex(int i) {
        for (Fifth s : values()) {
            int mod = Math.floorMod(i, values().length);
            if (mod == s.ordinal()) {
                return s;
            }
        }
        throw new IllegalStateException("index " + i);
    }
}
