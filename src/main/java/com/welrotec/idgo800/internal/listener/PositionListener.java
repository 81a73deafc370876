package com.welrotec.idgo800.internal.listener;

/**
 * Receives the keypad input: accessor is a character index, -10 submits, -20 deletes; type is the
 * field (0 = PIN, 1 = confirmation).
 */
public interface PositionListener {
    void onPositionChanged(int accessor, int type);
}
