/*
 * Defines three label alignments, each holding an int code that nothing here reads; getLeft and
 * getCenter lazily store and return the LEFT and CENTER constants.
 */
package com.welrotec.idgo800.internal.common;

public enum Alignment {
    LEFT(0),
    CENTER(1),
    RIGHT(2);

    private int value;

    Alignment(int value) {
        this.value = value;
    }

    private static Alignment cachedLeft;

    public static Alignment getLeft() {
        if (cachedLeft == null)
            cachedLeft = LEFT;
        return cachedLeft;
    }

    private static Alignment cachedCenter;

    public static Alignment getCenter() {
        if (cachedCenter == null)
            cachedCenter = CENTER;
        return cachedCenter;
    }
}
