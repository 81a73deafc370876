/*
 * Tracks card readers in a map keyed by the ASCII form of each reader identifier, and raises
 * attach, connect, card and detach notifications through EventManager as entries appear and
 * disappear. addReader and setReaderState create or refresh entries, removeReader and clearReaders
 * drop them, and getReaders and getReaderInfo read them; each of these holds this object's lock.
 * Once startTimer runs, a task fires every second and finds type 8 and type 1 entries that have
 * not been refreshed within their limit. It spares those that ReaderDiscovery or a still-reachable
 * queued NFC tag shows to be present, and removes the rest with a detach event.
 */
package com.welrotec.idgo800.internal;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.welrotec.gmm.core.Reader2;
import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.util.HexCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class DeviceManager {
    private static final IDGoLogger.LogType logger = IDGoLogger.createType(0, "IDGoDeviceManager");
    private static final DeviceManager instance = new DeviceManager();
    /**
     * addReader, removeReader and getReaderInfo build the key with HexCodec.toAsciiString, but
     * setReaderState uses the string it is given unchanged.
     */
    public HashMap<String, ReaderEntry> readers = new HashMap();
    /**
     * Tags here are matched by the hex form of their id; the stale task drops any tag whose IsoDep
     * connect fails.
     */
    public ConcurrentLinkedQueue<Tag> pendingTags = new ConcurrentLinkedQueue();
    /**
     * Non-null only between startTimer and stopTimer; a cancelled Timer cannot be scheduled again,
     * so stopTimer clears this field and startTimer builds a new one.
     */
    private Timer timer = null;

    final class StaleReaderTask extends TimerTask {
        /**
         * Set by collectStaleReaders when any type 1 entry, stale or not, has state 2 (ACTIVE);
         * run resets it first, and pruneMissingTags reads it to skip the tag probe.
         */
        private boolean hasConnectedReader;

        private StaleReaderTask() {
        }

        // Milliseconds without a refresh after which a type 8 (10 s) or type 1 (3 s) entry is stale.
        private long staleAfter(int type) {
            return type == 8 ? 10000 : 3000;
        }

        /**
         * Builds the snapshot under the manager's lock, and collects only type 8 and type 1
         * entries. Example: a type 1 entry last seen at 5000 ms is stale at uptime 9000 because
         * 5000 < 9000 - 3000, while a type 8 entry seen at 5000 stays until uptime passes 15000.
         */
        private List<ReaderEntry> collectStaleReaders() {
            long now = SystemUtils.uptimeMillis();
            List<ReaderEntry> staleReaders = new ArrayList();
            synchronized (DeviceManager.this) {
                Iterator iterator = DeviceManager.this.readers.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ReaderEntry> entry = (Map.Entry) iterator.next();
                    ReaderEntry reader = entry.getValue();
                    if (reader.type == 8) {
                        if (reader.lastSeen < now - staleAfter(reader.type)) {
                            staleReaders.add(reader);
                        }
                    } else if (reader.type == 1) {
                        if (reader.lastSeen < now - staleAfter(reader.type)) {
                            staleReaders.add(reader);
                        }
                        if (reader.state == 2) {
                            this.hasConnectedReader = true;
                        }
                    }
                }
            }
            return staleReaders;
        }

        /**
         * Edits the list in place: a stale entry other than type 1 is spared when ReaderDiscovery
         * still lists a reader of its type with the same READER_IDENTIFIER and the entry's state
         * is 2. Type 1 entries pass through unchanged, and a reader whose attribute read throws is
         * just skipped, so the entry stays stale.
         */
        private static List<ReaderEntry> pruneUnresponsive(List<ReaderEntry> staleReaders) {
            Iterator<ReaderEntry> it = staleReaders.iterator();
            while (it.hasNext()) {
                ReaderEntry reader = it.next();
                if (reader.type != 1) {
                    for (Reader2 r : readersOfType(reader.type)) {
                        try {
                            String id = HexCodec.toAsciiString(r.getAttribute("READER_IDENTIFIER"));
                            if (reader.id.equals(id) && reader.state == 2) {
                                // This refresh is what makes the lastSeen re-check in run keep the
                                // entry.
                                reader.lastSeen = SystemUtils.uptimeMillis();
                                it.remove();
                                break;
                            }
                        } catch (Exception e) {
                            new StringBuilder("Failed to read reader id: ").append(e);
                        }
                    }
                }
            }
            return staleReaders;
        }

        /**
         * If discovery fails the result is an empty array, so every entry of that type stays stale
         * for this pass.
         */
        private static Reader2[] readersOfType(int type) {
            try {
                return ReaderDiscovery.listReaders(type);
            } catch (Exception e) {
                return new Reader2[0];
            }
        }

        /**
         * Each queued tag is probed with an IsoDep connect and close. A tag that answers rescues
         * the first stale entry whose id equals its hex id. A tag that throws is dropped from the
         * queue, and this includes a tag without IsoDep support, for which IsoDep.get returns
         * null. Entries of either type can be rescued here.
         */
        private List<ReaderEntry> pruneMissingTags(List<ReaderEntry> staleReaders) {
            if (this.hasConnectedReader) {
                return staleReaders;
            }
            Iterator<Tag> tagIterator = DeviceManager.this.pendingTags.iterator();
            while (tagIterator.hasNext()) {
                Tag tag = tagIterator.next();
                try {
                    IsoDep.get(tag).connect();
                    IsoDep.get(tag).close();
                    String tagId = HexCodec.toHexString(tag.getId());
                    Iterator<ReaderEntry> it = staleReaders.iterator();
                    while (it.hasNext()) {
                        if (it.next().id.equals(tagId)) {
                            it.remove();
                            break;
                        }
                    }
                } catch (Exception e) {
                    // The tag is no longer reachable
                    tagIterator.remove();
                }
            }
            return staleReaders;
        }

        /**
         * The three steps run in order, each on the entries the step before left over, and the
         * later steps run only while something is still left to remove.
         */
        public final void run() {
            this.hasConnectedReader = false;
            List<ReaderEntry> staleReaders = collectStaleReaders();
            if (staleReaders.size() > 0) {
                new StringBuilder("Number of devices to be removed: ").append(staleReaders.size());
            }
            List<ReaderEntry> toRemove;
            if (staleReaders.size() > 0) {
                toRemove = pruneUnresponsive(staleReaders);
            } else {
                toRemove = staleReaders;
            }
            if (toRemove.size() > 0) {
                toRemove = pruneMissingTags(toRemove);
            }
            if (toRemove.size() > 0) {
                new StringBuilder("Removing ").append(toRemove.size()).append(" devices");
                // lastSeen is checked again here. An entry refreshed or replaced since collection
                // is kept.
                synchronized (DeviceManager.this) {
                    EventManager mgr = EventManager.getInstance();
                    Iterator iterator = toRemove.iterator();
                    while (iterator.hasNext()) {
                        ReaderEntry entry = (ReaderEntry) iterator.next();
                        // Example: for a type 1 entry refreshed by addReader at uptime 8000 after
                        // collection, at now 9000 we get 8000 >= 6000, so the entry stays; a
                        // different ReaderEntry object under the same key also means it was
                        // replaced and is kept.
                        if (DeviceManager.this.readers.get(entry.id) != entry || entry.lastSeen >= SystemUtils.uptimeMillis() - staleAfter(entry.type)) {
                            continue;
                        }
                        DeviceManager.this.readers.remove(entry.id);
                        // The detach event carries the raw identifier given to addReader when
                        // known, else id.getBytes(), the ASCII key.
                        byte[] rawId = entry.info != null ? entry.info.getIdentifier() : entry.id.getBytes();
                        // This is raised while the manager's lock is held; EventManager's recorded
                        // state decides which notifications it turns into.
                        mgr.onReaderEvent(entry.type, rawId, EventsListener.ReaderEvent.ReaderDetached);
                    }
                }
            }
        }
    }

    /**
     * id and type are fixed when the entry is made, and info is filled by the first addReader for
     * the key. Entries made only by setReaderState keep info null and lastSeen 0, so once uptime
     * passes the limit the first timer pass treats them as stale.
     */
    public final class ReaderEntry {
        final String id;
        public ReaderInfo info;
        public long lastSeen;
        public int state;
        final int type;

        public ReaderEntry(String id, int type) {
            this.id = id;
            this.type = type;
        }
    }

    /**
     * Values for ReaderEntry.state: the stale task takes 2 (ACTIVE) as proof a reader is in use,
     * and setReaderState ignores 1 (IDLE) for unknown ids.
     */
    public static final class ReaderState {
        public static final int ACTIVE;
        public static final int IDLE;
        private static final int[] values;

        static {
            IDLE = 1;
            ACTIVE = 2;
            values = new int[]{IDLE, ACTIVE};
        }
    }

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        return instance;
    }

    /**
     * A second call while the timer runs keeps the existing timer; the task first runs one second
     * after scheduling and then every second.
     */
    public final synchronized void startTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.schedule(new StaleReaderTask(), 1000, 1000);
        }
    }

    /**
     * Does nothing when no timer exists; clearReaders calls it while already holding this lock,
     * which the reentrant monitor allows.
     */
    public final synchronized void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    /**
     * Each call refreshes lastSeen, so repeated calls keep the entry from going stale. Only a key
     * not yet in the map fires events, sent after the lock is released: ReaderAttached, plus
     * ReaderConnected and CardInserted when connected is true. An existing entry keeps its
     * original type, and its info is set only if it was null, as for an entry first made by
     * setReaderState, which then gets no attach event.
     */
    public final void addReader(byte[] identifier, int readerType, String readerName, boolean connected) {
        String baseId = HexCodec.toAsciiString(identifier);
        new StringBuilder("Adding reader for ").append(ReaderDiscovery.toReaderType(readerType));
        boolean added = false;
        synchronized (this) {
            ReaderEntry entry = this.readers.get(baseId);
            if (entry == null) {
                entry = new ReaderEntry(baseId, readerType);
                this.readers.put(baseId, entry);
                added = true;
            }
            if (entry.info == null) {
                entry.info = new ReaderInfo(readerType, identifier, readerName);
            }
            entry.lastSeen = SystemUtils.uptimeMillis();
        }
        if (added) {
            new StringBuilder("Add reader id=").append(baseId).append(" type=").append(readerType).append(" name=").append(readerName);
            EventsListener emgr = EventManager.getInstance();
            emgr.onReaderEvent(readerType, identifier, EventsListener.ReaderEvent.ReaderAttached);
            if (connected) {
                emgr.onReaderEvent(readerType, identifier, EventsListener.ReaderEvent.ReaderConnected);
                emgr.onCardEvent(readerType, identifier, EventsListener.CardEvent.CardInserted);
            }
        }
    }

    /**
     * A null identifier drops every entry whose info reports the given type, sending a detach with
     * that info's stored identifier, and keeps entries without info. A real identifier drops the
     * entry under its ASCII key and sends a detach, carrying the caller's type and bytes, only if
     * the entry had info.
     */
    public final synchronized void removeReader(byte[] identifier, int type) {
        String id;
        ReaderEntry entry;
        if (identifier == null) {
            Iterator<Map.Entry<String, ReaderEntry>> it = this.readers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ReaderEntry> e = (Map.Entry) it.next();
                if (e != null) {
                    ReaderInfo rinfo = e.getValue().info;
                    if (!(rinfo == null || rinfo.getType() != type)) {
                        new StringBuilder("Remove reader id=").append(e.getKey()).append(" type=").append(rinfo.getType()).append(" name=").append(rinfo.getName());
                        // Removing through the iterator avoids the ConcurrentModificationException
                        // a direct map removal would raise mid-loop.
                        it.remove();
                        EventManager.getInstance().onReaderEvent(type, rinfo.getIdentifier(), EventsListener.ReaderEvent.ReaderDetached);
                    }
                }
            }
            return;
        }
        id = HexCodec.toAsciiString(identifier);
        if (this.readers.containsKey(id)) {
            entry = this.readers.remove(id);
            if (entry.info != null) {
                new StringBuilder("Remove reader id=").append(id).append(" type=").append(entry.info.getType()).append(" name=").append(entry.info.getName());
                EventManager.getInstance().onReaderEvent(type, identifier, EventsListener.ReaderEvent.ReaderDetached);
            }
        }
    }

    /**
     * Builds a new array under the lock and skips entries that have no info yet; an empty map
     * gives an empty array.
     */
    public final ReaderInfo[] getReaders() {
        ReaderInfo[] readerInfoArr;
        synchronized (this) {
            List<ReaderInfo> list = new ArrayList();
            for (Map.Entry<String, ReaderEntry> e : this.readers.entrySet()) {
                ReaderInfo info = e.getValue().info;
                if (info != null) {
                    list.add(info);
                }
            }
            readerInfoArr = list.toArray(new ReaderInfo[list.size()]);
        }
        return readerInfoArr;
    }

    private ReaderInfo findReaderInfo(String id) {
        synchronized (this) {
            ReaderEntry e = this.readers.get(id);
            if (e != null) {
                return e.info;
            }
            return null;
        }
    }

    /**
     * Returns null when the ASCII key is absent or its entry has no info yet.
     */
    public final ReaderInfo getReaderInfo(byte[] identifier) {
        return findReaderInfo(HexCodec.toAsciiString(identifier));
    }

    /**
     * Drops every entry without sending any detach event, then stops the stale task.
     */
    public final void clearReaders() {
        synchronized (this) {
            this.readers.clear();
            stopTimer();
        }
    }

    /**
     * Creates a missing entry for any state except 1, so marking an unknown id IDLE does nothing;
     * type only takes effect when the entry is new.
     */
    public final void setReaderState(String id, int type, int state) {
        synchronized (this) {
            ReaderEntry e = this.readers.get(id);
            if (e == null) {
                if (state == 1) {
                    return;
                }
                e = new ReaderEntry(id, type);
                this.readers.put(id, e);
            }
            e.state = state;
        }
    }

    /**
     * Returns the first queued tag whose hex id (the NFC reader's identifier) matches, or null.
     * The scan does not take the lock.
     */
    public final Tag findTag(String id) {
        Iterator iterator = this.pendingTags.iterator();
        while (iterator.hasNext()) {
            Tag tag = (Tag) iterator.next();
            if (HexCodec.toHexString(tag.getId()).equals(id)) {
                return tag;
            }
        }
        return null;
    }
}
