/*
 * Exposes the device's UICC as a reader: open() only marks it usable, selectApplet opens a
 * TelephonyManager logical channel to the given AID, and sendApdu splits each command into the
 * header values and hex data that iccTransmitApduLogicalChannel takes, then decodes the hex reply
 * to bytes. The stored channel response is the connection state, so isConnected, closeChannel and
 * close all depend on it. Callers must run open and then selectApplet before transmitting. close
 * releases the channel and clears the open flag.
 */
package com.welrotec.idgo800.internal.androidicc;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.provider.BaseReader;
import com.welrotec.idgo800.internal.provider.ReaderManager;

import org.spongycastle.util.encoders.Hex;

/**
 * Reader for the device's UICC, using TelephonyManager logical channels. `opened` and
 * `channelResponse` are guarded by `stateLock`, while transmit in BaseReader holds `lock`.
 */
public final class AndroidIccReader extends BaseReader {
    /**
     * Holds the current logical channel. It is set by selectApplet and cleared by closeChannel and
     * close.
     */
    private       IccOpenLogicalChannelResponse  channelResponse;
    private       boolean                        opened;
    private       TelephonyManager               telephony;
    private final Object                         stateLock = new Object ();

    // region Constructors

    /**
     * Constructs an <code>AndroidIccReader</code> instance.
     */
    protected AndroidIccReader (final ReaderManager manager, final Context context) {
        super (manager);
        this.telephony = (TelephonyManager)context.getSystemService (Context.TELEPHONY_SERVICE);
        this.identifier = "Android Icc Reader".getBytes ();
        // The identifier is the bytes of the name, so the friendly name is the name followed by
        // the hex of those same bytes.
        this.friendlyName = "Android Icc Reader"+ HexUtils.toHexString (identifier);
    }

    // endregion


    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean isConnected () {
        // Having no channel response yet counts as not connected. So does the -1 channel that a
        // failed open returns.
        return null != this.channelResponse && -1 != this.channelResponse.getChannel ();
    }

    @Override
    public void connect () throws GMMException {
        synchronized (this.stateLock) {
            // No channel is opened here; this only checks that open() ran. The channel itself is
            // opened by selectApplet.
            if (!this.opened) throw new GMMException (3, "Reader not open yet");
            if (isConnected ()) return;
        }
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void selectApplet (byte[] aid) throws GMMException
    {
        byte[] response = new byte[0];
        if(aid == null || 0 == aid.length){
            throw new IllegalArgumentException ("aid cannot be null or empty");
        }
        synchronized (this.stateLock)
        {
            if (!opened) throw new GMMException (3, "Reader not open yet");
            // An existing channel is kept as it is. A second call with a different AID therefore
            // returns without selecting that applet, and closeChannel must run first to switch
            // applets.
            if (isConnected ())
            {
                return;
            } else
            {
                // The AID is passed as a hex string, and the platform opens the channel and
                // selects the applet in one call.
                this.channelResponse = this.telephony.iccOpenLogicalChannel (HexUtils.toHexString (aid));
                if (null == this.channelResponse)
                {
                    throw new GMMException (3004, "Error while opening logical channel");

                }
                // The failed response stays stored, so isConnected stays false and the next call
                // tries to open again.
                if (-1 == this.channelResponse.getChannel ())
                {
                    new StringBuilder ("failed to open the logical channel. GetChannel:").append (this.channelResponse.getChannel ()).append(" Status:").append (this.channelResponse.getStatus ()) ;
                    throw new GMMException (3004, "Error while opening logical channel");
                }
                response = this.channelResponse.getSelectResponse ();
                new StringBuilder ("Response:").append(HexUtils.toHexString (response));
            }
        }
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void closeChannel () throws GMMException
    {
        synchronized (this.stateLock)
        {
            if (this.isConnected ())
            {
                // Only the channel is released and opened stays true, so selectApplet can open a
                // new channel without calling open() again.
                this.telephony.iccCloseLogicalChannel (this.channelResponse.getChannel ());
                this.channelResponse = null;
            }
        }
    }

    @Override
    public void open () throws GMMException {
        synchronized (this.stateLock) {
            this.opened = true;
        }
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void close () throws GMMException {
        synchronized (this.stateLock) {
            if (!this.opened) {
                return;
            }
            if (this.isConnected ()) {
                this.telephony.iccCloseLogicalChannel (this.channelResponse.getChannel ());
                this.channelResponse = null;
            }
            this.opened = false;
        }
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    @Override
    public byte[] transmitSecure (byte[] apdu) throws GMMException {
        // wrapSecure in this class returns its input, so secure and plain transmits send identical
        // bytes through BaseReader.transmit.
        return transmit (apdu, true);
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    @Override
    public byte[] transmitPlain (byte[] apdu) throws GMMException {
        return transmit (apdu, false);
    }

    @Override
    public byte[] sendApdu (byte[] apduToSend) throws GMMException {
        String response;
        final Apdu apdu = new Apdu (apduToSend);
        // Header bytes are masked to ints from 0 to 255 because the telephony call takes each one
        // as an int. p3 stays -1 when there is no data field. Otherwise it is the low 8 bits of
        // the data length, so five data bytes give p3 = 5, with data as their hex string.
        final int cla = apdu.getHeaderByte (0) & 0xFF;
        final int ins = apdu.getHeaderByte (1) & 0xFF;
        final int p1 = apdu.getHeaderByte (2) & 0xFF;
        final int p2 = apdu.getHeaderByte (3) & 0xFF;
        int p3 = -1;
        String data = "";
        if (apdu.dataField != null) {
            data = HexUtils.toHexString (apdu.dataField);
            p3 = apdu.dataField.length & 0xFF;
        }
        // SELECT by AID is refused: the applet is selected when the logical channel is opened
        if (apdu.getHeaderByte (1) == (byte) 0xA4 && apdu.getHeaderByte (2) == 0x04) {
            throw new GMMException (3006, "Applet already selected");
        }
        synchronized (this.stateLock) {
            if (!isConnected ()) throw new GMMException (1, "Reader not connected. Please call the connect API first or make sure the reader is connected");
            // The platform returns the response data with the status word appended, as one hex
            // string, and it is decoded to bytes on return.
            response = this.telephony.iccTransmitApduLogicalChannel (this.channelResponse.getChannel (), cla, ins, p1, p2, p3, data);
        }
        return Hex.decode (response);
    }

    @Override
    public boolean isOpen () {
        return this.opened;
    }

    @Override
    public byte[] getAtr () {
        // Always returns null, so callers must handle a missing ATR.
        return null;
    }

    @Override
    public byte[] wrapSecure (byte[] plain) {
        return plain;
    }

}
