/*
 * Base for reader providers: keeps readers keyed by identifier string, a listener set and the
 * service config, and offers lookup and a bulk close over those readers. Subclasses fill readers
 * in their constructors and handle intents, while the lookup and listener methods here are final.
 * The lock object guards listener changes and the close loop, and the readers map is concurrent so
 * lookups need no lock.
 */
package com.welrotec.idgo800.internal.provider;

import android.content.Intent;
import android.util.Log;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderProvider;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base reader provider implementation  which every reader providers can extend
 */
public abstract class ReaderManager implements ReaderProvider {
    public final Object lock;
    public final Map<String, Reader2> readers;
    public final Set<ReaderListener> listeners;
    protected final ReaderType readerType;
    protected final ReaderService config;
    /**
     * logger for log
     */
    public final   ReaderLogger    logger;

    /**
     * Constructor
     */
    protected ReaderManager (ReaderService config, ReaderType readerType) {
        Objects.requireNonNull (config);
        this.config = config;
        this.logger = ReaderLogger.forClass (getClass ());
        this.lock = new Object ();
        this.readers = new ConcurrentHashMap<> ();
        this.readerType = readerType;
        this.listeners = new LinkedHashSet<> ();
    }

    /**
     * Handle the reader intent sent
     *
     * @param intent action intent
     */
    public abstract void handleIntent (Intent intent);
    public final ReaderService getConfig() {
        return config;
    }

    @Override
    public void connect () throws GMMException {

    }

    @Override
    public void disconnect2 () throws GMMException {
        synchronized (this.lock) {
            // A reader that fails to close is logged and skipped, so one failure does not stop the
            // remaining readers from closing.
            for (final Reader2 reader : readers.values ()) {
                try {
                    reader.close ();
                } catch (final GMMException e) {
                    Log.e (getClass ().getSimpleName (),
                            new StringBuilder ("error while trying to close reader ").append (e.toString ()).toString (), e);
                }
            }
        }
    }

    @Override
    public final Reader2[] getReaders () {
        // Returns a fresh array of the current readers; later changes to the map do not alter it.
        return readers.values ().toArray (new Reader2[this.readers.size ()]);
    }

    @Override
    public final Reader2 selectApplet (byte[] readerIdentifier) {
        if (readerIdentifier == null || 0 == readerIdentifier.length) {
            throw new IllegalArgumentException ("Reader Identifier should not be null or empty");
        }
        // This only looks a reader up, whatever the name suggests. The identifier bytes become a
        // String in the platform default charset, and the map returns null when no reader has that
        // key.
        return this.readers.get (new String (readerIdentifier));
    }

    @Override
    public final void addListener (ReaderListener readerListener) {
        synchronized (this.lock) {
            this.listeners.add (readerListener);
        }
    }

    @Override
    public final void removeListener (ReaderListener readerListener) {
        synchronized (this.lock) {
            this.listeners.remove (readerListener);
        }
    }
}
