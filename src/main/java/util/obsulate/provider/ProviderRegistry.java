package util.obsulate.provider;

import android.os.Build;

import com.welrotec.securestorage.sdk.provider.DeviceFingerPrintManager;

/**
 * The device fingerprint a storage binds its keys to when the caller supplies none: the build
 * fingerprint of this device.
 */
public final class ProviderRegistry {

    private static final DeviceFingerPrintManager defaultManager = new DeviceFingerPrintManager() {
        @Override
        public byte[] getDeviceFingerprintData() {
            return Build.FINGERPRINT == null ? null : Build.FINGERPRINT.getBytes();
        }
    };

    private ProviderRegistry() {
    }

    public static DeviceFingerPrintManager getDefault() {
        return defaultManager;
    }
}
