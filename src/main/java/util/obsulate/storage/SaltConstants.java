package util.obsulate.storage;

/**
 * Salts mixed into the storage keys. Their values are not in this repository (like the masks of
 * {@link SecretVault}, they came without content), so they are zero blocks here.
 */
final class SaltConstants {

    static final byte[] defaultSalt = new byte[16];
    static final byte[] saltB = new byte[16];
    static final byte[] saltC = new byte[16];

    private SaltConstants() {
    }
}
