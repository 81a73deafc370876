package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a session on a secure element of the Open Mobile API service (see
 * {@link SEService}). It opens channels to applets; the secure element behind it is not there, so
 * an applet answers nothing.
 */
public class Session {

    private final byte[] atr;
    private final List<Channel> channels = new ArrayList<>();
    private boolean closed;

    Session(byte[] atr) {
        this.atr = atr;
    }

    public byte[] getATR() {
        return atr;
    }

    public boolean isClosed() {
        return closed;
    }

    public synchronized void close() {
        closeChannels();
        closed = true;
    }

    public synchronized void closeChannels() {
        for (Channel channel : channels) {
            channel.close();
        }
        channels.clear();
    }

    public Channel openBasicChannel(byte[] aid) throws IOException {
        return open(aid);
    }

    public Channel openLogicalChannel(byte[] aid) throws IOException {
        return open(aid);
    }

    private synchronized Channel open(byte[] aid) throws IOException {
        if (closed) {
            throw new IllegalStateException("session is closed");
        }
        Channel channel = new Channel();
        channels.add(channel);
        return channel;
    }
}
