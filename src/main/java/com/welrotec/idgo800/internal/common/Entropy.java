package com.welrotec.idgo800.internal.common;

/**
 * Called before a keypad layout is shuffled. The shuffle draws its seed from a new SecureRandom,
 * which seeds itself from the system, so there is nothing to prepare here.
 */
public final class Entropy {

    private Entropy() {
    }

    public static void init() {
    }
}
