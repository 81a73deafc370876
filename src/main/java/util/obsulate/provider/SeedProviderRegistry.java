package util.obsulate.provider;

import android.provider.Settings;

import com.welrotec.securestorage.sdk.SecureStorageManager;
import com.welrotec.securestorage.sdk.provider.SecureSecretSeedManager;

/**
 * The secret seed a storage binds its keys to when the caller supplies none: the device's
 * ANDROID_ID, which differs per app signing key and user.
 */
public final class SeedProviderRegistry {

    private static final SecureSecretSeedManager defaultManager = new SecureSecretSeedManager() {
        @Override
        public byte[] getSecureSecretSeedData() {
            String id = Settings.Secure.getString(SecureStorageManager.getInstance().getAndroidContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? null : id.getBytes();
        }
    };

    private SeedProviderRegistry() {
    }

    public static SecureSecretSeedManager getDefault() {
        return defaultManager;
    }
}
