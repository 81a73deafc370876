/*
 * Collects a password, a protection level and named extras in DefaultBuilder, then freezes them
 * into settings whose fields are read within this package. The private constructor leaves build as
 * the only way to create them.
 */
package util.obsulate.storage;

import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@link CryptoSettings} the storages read: the password, the key protection level and the
 * extras set on its {@link DefaultBuilder}.
 */
public class CryptoSettingsBuilder extends CryptoSettings {

    final byte[] seedBytes;
    // One setting under the two names its readers use.
    final KeyProtectionLevel keyProtectionLevel;
    final KeyProtectionLevel level;
    private final Map<String, Object> extras;

    private CryptoSettingsBuilder(byte[] seedBytes, KeyProtectionLevel level, Map<String, Object> extras) {
        this.seedBytes = seedBytes;
        this.keyProtectionLevel = level;
        // Both fields hold the same level, which is null when withKeyProtectionLevel was never
        // called.
        this.level = level;
        this.extras = extras;
    }

    final Object getExtra(String key) {
        return extras.get(key);
    }

    public static class DefaultBuilder implements CryptoSettings.Builder {

        private final byte[] seedBytes;
        private KeyProtectionLevel level;
        private final Map<String, Object> extras = new HashMap<>();

        public DefaultBuilder(byte[] encryptionKey) {
            // The array is kept as given, not copied, so changes the caller makes to it reach the
            // settings.
            this.seedBytes = encryptionKey;
        }

        @Override
        public CryptoSettings.Builder withKeyProtectionLevel(KeyProtectionLevel keyProtectionLevel) {
            this.level = keyProtectionLevel;
            return this;
        }

        @Override
        public CryptoSettings.Builder withExtra(String key, Object value) {
            // A repeated key keeps its last value.
            extras.put(key, value);
            return this;
        }

        @Override
        public CryptoSettingsBuilder build() {
            // The extras map is copied, so later withExtra calls on this builder do not change
            // settings already built. getExtra returns null for a key that was never set.
            return new CryptoSettingsBuilder(seedBytes, level, new HashMap<>(extras));
        }
    }
}
