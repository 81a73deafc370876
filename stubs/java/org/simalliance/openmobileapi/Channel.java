package org.simalliance.openmobileapi;

import java.io.IOException;

/**
 * Stand-in for a channel to an applet of the Open Mobile API service (see {@link SEService}). No
 * secure element is behind it: a command gives "file or application not found" (6A82).
 */
public class Channel {

    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public byte[] getSelectResponse() {
        if (closed) {
            throw new IllegalStateException("channel is closed");
        }
        return new byte[] { 0x6A, (byte) 0x82 };
    }

    public byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IllegalStateException("channel is closed");
        }
        if (command == null || command.length < 4) {
            throw new IllegalArgumentException("command too short");
        }
        return new byte[] { 0x6A, (byte) 0x82 };
    }
}
