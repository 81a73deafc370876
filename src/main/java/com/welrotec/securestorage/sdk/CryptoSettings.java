package com.welrotec.securestorage.sdk;

import util.obsulate.storage.CryptoSettingsBuilder;

/**
 * Defines the settings used to cryptographically protect data. Instances are
 * constructed through a {@link Builder} obtained from {@link #createBuilder(byte[])}.
 */
public abstract class CryptoSettings {

    /**
     * Prevent instantiation from a sub type
     */
    protected CryptoSettings() {
    }

    /**
     * Creates an instance of a {@link Builder}, which can be used to construct a
     * {@link CryptoSettings} settings object.
     *
     * @param encryptionKey The key bytes the settings are built from.
     */
    public static Builder createBuilder(byte[] encryptionKey) {
        // Each call creates a fresh DefaultBuilder, so settings made on one builder do not carry
        // into another. The protected constructor stops callers from creating CryptoSettings
        // directly, leaving this builder as the way to obtain one.
        return new CryptoSettingsBuilder.DefaultBuilder(encryptionKey);
    }

    /**
     * Defines a simple builder used by clients to configure encryption settings.
     */
    public interface Builder {

        /**
         * Specifies the level of protection the keys used for encrypting/decrypting the data
         * should provide.
         *
         * @param keyProtectionLevel The level of protection that the keys should provide.
         * @return This {@link Builder}.
         */
        Builder withKeyProtectionLevel(KeyProtectionLevel keyProtectionLevel);

        /**
         * Specifies a key and value that are to be associated with these settings.
         *
         * @param key   A key whose corresponding value is to be stored
         * @param value The value
         * @return This {@link Builder}.
         */
        Builder withExtra(String key, Object value);

        /**
         * Constructs a {@link CryptoSettings} settings object based on values set on this
         * {@link Builder} object.
         *
         * @return A fully constructed {@link CryptoSettings} object.
         */
        CryptoSettings build();
    }
}
