package com.welrotec.gmm.core;

/**
 * A {@link ReaderProvider} that finds its readers by scanning (BLE).
 */
public interface ScanningProvider extends ReaderProvider
{
    void startScan() throws GMMException;

    void stopScan() throws GMMException;
}
