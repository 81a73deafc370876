/*
 * Holds one process-wide instance that exists only after initialize has run with a non-null
 * context; getInstance throws IllegalStateException until then.
 */
package com.welrotec.securestorage.sdk;

import android.content.Context;

import util.obsulate.loader.NativeLibraryLoader;

/**
 * Entry point of the secure storage; must be initialized with a context before use.
 */
public class SecureStorageManager {

    static {
        // Runs once when the class is first used, before any of its methods.
        NativeLibraryLoader.load();
    }

    private static SecureStorageManager instance;
    private static Context appContext;

    public static synchronized SecureStorageManager getInstance() {
        return getConfiguredInstance();
    }

    private static synchronized SecureStorageManager getConfiguredInstance() {
        if (instance == null) {
            throw new IllegalStateException("Not yet configured!");
        }
        return instance;
    }

    public static synchronized void initialize(Context context) throws SecureStorageException {
        configure(context);
    }

    private static synchronized void configure(Context context) throws SecureStorageException {
        // Only the first successful call stores a context, and later calls return at once. The
        // application context is kept, not the one passed in.
        if (instance == null) {
            if (context == null) throw new SecureStorageException("Context must not be null");
            appContext = context.getApplicationContext();
            // point the temp directory at an app-private folder
            try {
                // The property is process-wide, so it affects all code that reads java.io.tmpdir
                // afterwards. A failure here is ignored, and initialization still completes.
                System.setProperty("java.io.tmpdir", appContext.getDir("files", Context.MODE_PRIVATE).getPath());
            } catch (Exception ignored) {}
            instance = new SecureStorageManager();
        }
    }

    public Context getAndroidContext() {
        return appContext;
    }
}
