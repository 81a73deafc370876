/*
 * Serves a single software reader through the ReaderProvider interface. selectApplet and
 * getReaders both return GMMDiscoveryService.getSoftwareDevice(), whatever AID is passed. The
 * listener, connect, close and disconnect calls do nothing, so this provider has no connection
 * state of its own.
 */
package com.welrotec.idgo800.internal.softdevice;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderDescriptor;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.idgo800.GMMDiscoveryService;

/**
 * A provider of the single software device.
 */
public final class SoftwareDeviceProvider implements ReaderProvider {
    /**
     * Built once per provider with fixed vendor and model strings and null capabilities; getInfo
     * returns this same object every time.
     */
    private ReaderDescriptor info = new ReaderDescriptor(
            SoftwareDeviceProvider.class.getSimpleName(),
            "3100", "ExampleVendor", "Software Device", null);

    @Override
    public Reader2 selectApplet(byte[] aid) {
        // The AID is not used; every applet selection yields the one software device.
        return GMMDiscoveryService.getSoftwareDevice();
    }

    @Override
    public ReaderDescriptor getInfo() {
        return info;
    }

    @Override
    public Reader2[] getReaders() {
        // A new one-element array on each call, so callers may change it without affecting the
        // provider.
        return new Reader2[] { GMMDiscoveryService.getSoftwareDevice() };
    }

    @Override
    public void addListener(ReaderListener listener) {
        //Ignored
    }

    @Override
    public void removeListener(ReaderListener listener) {
        //Ignored
    }

    @Override
    public void connect() throws GMMException {
        //Ignored
    }

    @Override
    public void close() {
        //Ignored
    }

    @Override
    public void disconnect() {
        //Ignored

    }

    @Override
    public void disconnect2() throws GMMException {
        //Ignored
    }
}
