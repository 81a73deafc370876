package util.obsulate.loader;

/**
 * Loads the native part of the secure storage. That library is not in this repository and no
 * Java method of the storage calls into it, so there is nothing to load.
 */
public final class NativeLibraryLoader {

    private NativeLibraryLoader() {
    }

    public static void load() {
    }
}
