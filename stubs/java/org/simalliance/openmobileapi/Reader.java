package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a secure-element slot of the Open Mobile API service (see {@link SEService}): a
 * named slot, with the card's ATR when a secure element is present.
 */
public class Reader {

    private final String name;
    private final byte[] atr;
    private final List<Session> sessions = new ArrayList<>();

    Reader(String name, byte[] atr) {
        this.name = name;
        this.atr = atr;
    }

    public String getName() {
        return name;
    }

    public boolean isSecureElementPresent() {
        return atr != null;
    }

    public synchronized Session openSession() throws IOException {
        if (atr == null) {
            throw new IOException("Secure element not present");
        }
        Session session = new Session(atr);
        sessions.add(session);
        return session;
    }

    public synchronized void closeSessions() {
        for (Session session : sessions) {
            session.close();
        }
        sessions.clear();
    }
}
