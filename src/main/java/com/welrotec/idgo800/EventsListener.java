package com.welrotec.idgo800;

/**
 * Listener of the SDK start and of the reader, card and error events. The reader type is the
 * SDK code (0 soft, 1 NFC, 2 USB, 4 secure element, 5 microSD, 8 BLE) and the device id the
 * reader's identifier.
 */
public interface EventsListener {

    enum ReaderEvent {
        ReaderAttached, ReaderDetached, ReaderConnected, ReaderDisconnected
    }

    enum CardEvent {
        CardInserted, CardRemoved, CardConnected, CardDisconnected
    }

    enum ErrorEvent {
    }

    /**
     * Called once the discovery service is bound and the providers are started, with the reader
     * types this device supports.
     */
    void onIDGoStarted(int[] readerTypes);

    void onReaderEvent(int readerType, byte[] deviceId, ReaderEvent event);

    void onCardEvent(int readerType, byte[] deviceId, CardEvent event);

    void onErrorEvent(int readerType, byte[] deviceId, ErrorEvent error);
}
