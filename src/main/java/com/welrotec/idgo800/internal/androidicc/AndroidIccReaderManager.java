/*
 * Holds a single AndroidIccReader per process and registers it in the inherited readers map under
 * its identifier. getInstance builds the manager once, so the config from the first call is the
 * one kept and configs passed later are ignored.
 */
package com.welrotec.idgo800.internal.androidicc;

import android.content.Intent;
import android.os.Build;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderDescriptor;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.idgo800.internal.provider.ReaderManager;

import java.util.HashMap;
import java.util.Map;

public final class AndroidIccReaderManager extends ReaderManager{

    private static AndroidIccReaderManager instance;

    public static synchronized AndroidIccReaderManager getInstance (final ReaderService readerServiceConfig) {
        if (instance == null) instance = new AndroidIccReaderManager(readerServiceConfig);
        return instance;
    }

    /**
     * Constructor
     */
    private AndroidIccReaderManager (final ReaderService config) {
        super (config, ReaderType.ANDROID_ICC);
        // The reader is given this manager, so its getProvider returns this same instance.
        final Reader2 reader = new AndroidIccReader (this, config);
        String readerIdentifier = "Android Icc Reader";
        try{
            // If the property lookup throws, the fixed name above is used as the key. With the
            // identifier this reader sets, both paths give the same string.
            readerIdentifier = new String(reader.getProperty("READER_IDENTIFIER"));

        }
        catch (GMMException e){
        }
        readers.put (readerIdentifier, reader);
    }

    @Override
    public final ReaderDescriptor getInfo () {
        final Map<String, Object> properties = new HashMap<>();
        // Each listed property is marked true. The first two keys are the ones
        // BaseReader.getProperty answers.
        properties.put ("READER_IDENTIFIER",   true);
        properties.put ("READER_FRIENDLY_NAME", true);
        properties.put ("READER_EXCLUSIVE_LOCK",  true);
        return new ReaderDescriptor (
                "com.welrotec.gmm.core.internal.androidIcc.AndroidIccReaderProviderImpl",
                Build.VERSION.RELEASE,
                "Android",
                ReaderType.ANDROID_ICC.name,
                properties);
    }

    /**
     * Closing or disconnecting the manager does nothing here; its readers are closed through
     * disconnect2 in ReaderManager.
     */
    @Override
    public final void close () {}

    @Override
    public final void disconnect () {}

    @Override
    public void handleIntent (Intent intent) {

    }
}
