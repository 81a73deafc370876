package com.welrotec.idgo800.ui;

import android.app.Activity;

/**
 * Told when an SDK screen (UIActivity, the secure keypad) starts and stops.
 */
public interface UiActivityListener {
    void onUiActivityStarted(Activity activity);

    void onUiActivityStopped(Activity activity);
}
