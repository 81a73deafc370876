/*
 * Declares the operations a caller runs in order. Permission comes first, then openReader, then
 * powerOnCard for the ATR, then RunAPDU exchanges with hex command strings, then powerOffCard,
 * closeReader and finally onDestroy. Most calls report an int status code.
 */
package com.welnotix.readerio;

import android.content.Context;

import com.welnotix.Exceptions.ReaderIOException;
import com.welnotix.mobilecardreader.ResponseAPDU;

import java.util.List;

/**
 * One card reader (USB or Bluetooth) as TWCAMobileCardReader drives it: permission, open and
 * close, card power and APDU exchange on slot 0.
 */
public abstract class ReaderIOInterface {

    protected static final String TAG = "ReaderIO";

    protected Context context;

    /**
     * Public flag that implementations set once device access is granted and clear when it is
     * lost, as USBReaderIO does.
     */
    public boolean isReaderPermission = false;

    /**
     * Stores the context for subclasses. USBReaderIO registers its receiver with it and casts it
     * to Activity to show permission requests.
     */
    public ReaderIOInterface(Context context) throws ReaderIOException {
        this.context = context;
    }

    public abstract int onResume() throws ReaderIOException;

    public abstract int onPause();

    public abstract int onDestroy() throws ReaderIOException;

    public abstract int getPermission();

    public abstract int getPermission(Object device);

    public abstract int clearPermission();

    public abstract List<String> listReaders();

    public abstract String getReaderName();

    public abstract int openReader() throws ReaderIOException;

    public abstract int closeReader() throws ReaderIOException;

    public abstract byte[] powerOnCard() throws ReaderIOException;

    public abstract int powerOffCard() throws ReaderIOException;

    public abstract boolean isReaderOpened();

    public abstract boolean isCardPowered();

    public abstract int getCardStatusChangeFlag();

    /**
     * waitMs carries a delay; USBReaderIO ignores it and calls the one-argument form.
     */
    public abstract ResponseAPDU RunAPDU(String command, int waitMs) throws ReaderIOException;

    public abstract ResponseAPDU RunAPDU(String command) throws ReaderIOException;
}
