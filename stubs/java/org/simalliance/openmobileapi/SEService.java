package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the SIM secure-element service (Open Mobile API), which is not served: a device
 * with the service but no secure element. It connects at once (the callback runs on the main
 * looper) and lists no readers.
 */
public class SEService {

    /**
     * Told when the service is connected.
     */
    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private final Reader[] readers = new Reader[0];
    private boolean connected;

    public SEService(Context context, final CallBack listener) {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected && listener != null) {
                    listener.serviceConnected(SEService.this);
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public Reader[] getReaders() {
        if (!connected) {
            throw new IllegalStateException("service not connected to system");
        }
        return readers.clone();
    }

    public void shutdown() {
        for (Reader reader : readers) {
            reader.closeSessions();
        }
        connected = false;
    }
}
