/*
 * Wraps one OMAPI Reader as a BaseReader that can run APDUs. open() obtains a session; then
 * selectApplet, or a SELECT command sent through sendApdu, opens a channel to an applet, and
 * sendApdu forwards every other APDU over that channel. Calls must follow that order: open, then
 * select, then transmit. Without an open session, selecting fails with code 3, and sending a
 * non-SELECT command before any select fails with code 4. close() tears down the channel and then
 * every session on the reader.
 */
package com.welrotec.gmm.core.internal.omapi;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.utils.ApduUtils;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.provider.BaseReader;
import com.welrotec.idgo800.internal.provider.ReaderManager;

import java.io.IOException;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.Session;
import org.spongycastle.util.encoders.Hex;

/**
 * Wraps one OMAPI reader. stateLock guards this object's session, channel and AID state and is
 * separate from the manager's lock.
 */
final class OmapiReaderSession extends BaseReader
{
    /**
     * The session opened on the reader
     */
    private Session session;
    private final Object stateLock = new Object();
    /**
     * The ATR of the SIM Card
     */
    private byte[] atr = null;
    /**
     * If the applet is selected
     */
    private boolean isAidSelected = false;
    /**
     * The OMAPI reader (e.g. SIM/uSD)
     */
    private final Reader reader;
    /**
     * The Card applet selected
     */
    private byte[] aid;
    /**
     * Set only by openChannel; stays null until a select and is reset to null by closeChannel and
     * close.
     */
    private Channel channel;

    OmapiReaderSession(final ReaderManager manager, final Reader reader)
    {
        super(manager);

        Objects.requireNonNull(reader, "OMAPI reader cannot be null");

        this.reader = reader;
        final String version = DeviceUtils.getSmartcardApiVersion(manager.getConfig().getApplicationContext());

        // The friendly name joins the reader name and the OMAPI version; the identifier is the
        // reader name's bytes in the platform charset.
        friendlyName = reader.getName() + " " + version;
        identifier = reader.getName().getBytes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void open() throws GMMException
    {
        synchronized (stateLock)
        {
            // An already open session is kept, so calling open twice does nothing.
            if (isOpen())
            {
                return;
            }

            if (reader == null)
            {
                throw new GMMException("no available reader, close sessions failed...");
            }

            new StringBuilder().append("obtain new session via reader: ").append(reader.getName());
            try
            {
                session = reader.openSession();
            }
            catch (IOException e)
            {
                // A session failure is reported with code 3002.
                throw new GMMException(3002, e);
            }
        }
    }

    /**
     * Requires an open session. It refreshes the ATR and recomputes isAidSelected from the live
     * channel, so a channel that was closed elsewhere reads as not selected.
     */
    public final void readAtr() throws GMMException
    {
        synchronized (stateLock)
        {
            if (!isOpen())
            {
                throw new GMMException(3, "Reader not open yet");
            }
            atr = session.getATR();
            new StringBuilder().append("ATR response: ").append(HexUtils.toHexString(atr));
            isAidSelected = (channel != null && !channel.isClosed());
        }
    }

    @Override
    public final void selectApplet(byte[] aid) throws GMMException
    {
        // A null or empty AID is rejected before the lock is taken.
        if ((aid == null) || (aid.length == 0))
        {
            throw new IllegalArgumentException("aid cannot be null or empty");
        }

        synchronized (stateLock)
        {
            if (!isOpen())
            {
                throw new GMMException(3, "Reader not open yet");
            }

            atr = session.getATR();

            new StringBuilder().append("ATR response: ").append(HexUtils.toHexString(atr));
            // The AID is stored before the channel opens; if openChannel throws, the channel is
            // null and isAidSelected is not set, so sendApdu still refuses non-SELECT commands.
            this.aid = aid;

            openChannel(aid);
            isAidSelected = true;
        }
    }

    @Override
    public final boolean isOpen()
    {
        // Reads the session without stateLock; a session that was closed counts as not open.
        return (session != null && !session.isClosed());
    }

    @Override
    public final void closeChannel() throws GMMException
    {
        synchronized (stateLock)
        {
            // The ATR and AID are cleared as well, so getAtr returns null until selectApplet or
            // readAtr runs again.
            atr = null;
            aid = null;
            if (channel != null && !channel.isClosed())
            {
                channel.close();
            }
            channel = null;
            isAidSelected = false;
        }
    }

    @Override
    public final void close() throws GMMException
    {
        // Closing a reader without an open session does nothing.
        if (isOpen() == false)
        {
            return;
        }

        if (isAidSelected() == true)
        {
            // closeChannel takes stateLock itself, so it is called before this method enters its
            // own locked block.
            closeChannel();
        }

        synchronized (stateLock)
        {
            // Channels are closed before the reader's sessions; closeSessions closes every session
            // open on this OMAPI reader, not only this one.
            session.closeChannels();
            new StringBuilder().append("Close all the sessions opened on this reader: ").append(reader.getName());
            reader.closeSessions();
            aid = null;
            channel = null;
            session = null;
            isAidSelected = false;
            aid = null;
        }
    }

    public final boolean isAidSelected()
    {
        return isAidSelected;
    }

    /*
     * (non-Javadoc)
     * @see com.welrotec.gmm.core.Reader2#getAtr()
     */
    @Override
    public final byte[] getAtr()
    {
        return atr;
    }

    @Override
    public final byte[] transmitSecure(byte[] data) throws GMMException
    {
        // Both transmit paths go through the inherited transmit and differ only in the flag.
        return transmit(data, true);
    }

    @Override
    public final byte[] transmitPlain(byte[] data) throws GMMException
    {
        return transmit(data, false);
    }

    @Override
    public final byte[] wrapSecure(byte[] data) throws GMMException
    {
        byte[] junk = data;
        // Parsing through Apdu rejects malformed lengths with IllegalArgumentException and
        // rebuilds the command in its normal form.
        final Apdu tmp = new Apdu(junk);
        junk = tmp.toBytes();

        // we transform here the apdu to reserve a empty byte at the end of the PDU
        if (junk.length >= 5)
        {
            // Only a case 3 command (header, Lc, data) has length 5 + Lc. For example, 00 A4 04 00
            // 02 A0 00 has length 7 = 5 + 2, so setLe(0) turns it into case 4, and toBytes writes
            // a Le of 256 as the byte 00. A case 2 command such as 00 B0 00 00 10 (5 is not 5 +
            // 16) is returned unchanged.
            if (junk.length == 5 + (junk[4] & 0xff))
            {
                tmp.setLe(0x00);
                junk = tmp.toBytes();
            }
        }

        return junk;
    }

    @Override
    public final byte[] sendApdu(byte[] command) throws GMMException
    {
        new StringBuilder().append("[UICC-SIM] APDU - IN: ").append(HexUtils.toHexString(command));
        byte[] response;
        synchronized (stateLock)
        {
            // handle SELECT by AID command (INS = 0xA4, P1 = 0x04) by opening a channel
            if ((command[1] == -92) && (command[2] == 4))
            {
                // extract the AID from the SELECT command
                this.aid = new byte[command[4]];
                // The AID is the Lc bytes that follow the 5-byte header; any trailing Le is
                // ignored.
                ApduUtils.copy(command, 5, aid, 0, command[4]);

                // The reply returned for a SELECT is the channel's select response from
                // openChannel.
                response = openChannel(aid);
            }
            else
            {
                // Every other command needs an AID and an open channel from an earlier SELECT or
                // selectApplet.
                if (aid == null || channel == null)
                {
                    throw new GMMException(4, "Applet not yet selected");
                }

                try
                {
                    response = channel.transmit(command);
                }
                catch (IOException ioex)
                {
                    throw new GMMException("error while transmitting data using UICC-SIM", ioex);
                }
            }
        }
        new StringBuilder().append("[UICC-SIM] APDU - OUT: ").append(HexUtils.toHexString(response));
        return response;
    }

    /**
     * Both callers hold stateLock. Any previous channel is closed first, so only one channel
     * exists at a time.
     */
    private byte[] openChannel(byte[] aid) throws GMMException
    {
        // close channel if it was open
        if (channel != null && !channel.isClosed())
        {
            channel.close();
        }

        channel = null;

        try
        {
            // logical channel for SIM/UICC readers, basic channel for other SEs
            if (reader.getName().toUpperCase(Locale.US).contains("SIM")
                    || reader.getName().toUpperCase(Locale.US).contains("UICC"))
            {
                new StringBuilder().append("SIM/UICC: Opening a logical channel with applet AID ")
                    .append(Hex.toHexString(aid));
                channel = session.openLogicalChannel(aid);
            }
            else
            {
                new StringBuilder().append("Other SE: Opening a basic channel with applet AID ")
                    .append(Hex.toHexString(aid));
                channel = session.openBasicChannel(aid);
            }
        }
        catch (final IllegalStateException e)
        {
            new StringBuilder().append("opening channel using OMAPI error: ").append(e.toString());
            // Each of the four exceptions from opening the channel is reported as code 3003.
            throw new GMMException(3003, e);
        }
        catch (final IOException e)
        {
            new StringBuilder().append("opening channel using OMAPI error: ").append(e.toString());
            throw new GMMException(3003, e);
        }
        catch (final NoSuchElementException e)
        {
            new StringBuilder().append("opening channel using OMAPI error: ").append(e.toString());
            throw new GMMException(3003, e);
        }
        catch (final SecurityException e)
        {
            new StringBuilder().append("opening channel using OMAPI error: ").append(e.toString());
            throw new GMMException(3003, e);
        }

        // Rejects a channel that the library returns as null or already closed.
        if (channel == null || channel.isClosed())
        {
            throw new GMMException("channel should be open but it's not...");
        }

        try
        {
            // If reading the select response fails, the call throws code 3003 while the new
            // channel stays assigned.
            byte[] selectResponse = channel.getSelectResponse();
            new StringBuilder().append("resp to opening channel request: ")
                .append(HexUtils.toHexString(selectResponse));
            return selectResponse;
        }
        catch (IllegalStateException ex)
        {
            throw new GMMException(3003, ex);
        }
        catch (SecurityException ex)
        {
            throw new GMMException(3003, ex);
        }
    }
}
