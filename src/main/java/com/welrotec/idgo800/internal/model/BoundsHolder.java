package com.welrotec.idgo800.internal.model;

import android.graphics.Rect;

/**
 * The screen area of one key of the keypad grid.
 */
public class BoundsHolder {
    public Rect bounds;

    public BoundsHolder() {
    }
}
