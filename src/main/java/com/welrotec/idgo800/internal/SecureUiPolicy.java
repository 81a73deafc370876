package com.welrotec.idgo800.internal;

/**
 * Policy that may force the secured UI off whatever the stored setting. The SDK sets no such
 * rule, so the stored choice holds.
 */
public final class SecureUiPolicy {

    private SecureUiPolicy() {
    }

    public static boolean isBlocked() {
        return false;
    }
}
