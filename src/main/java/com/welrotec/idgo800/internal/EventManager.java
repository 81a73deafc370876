/*
 * Filters and orders reader and card notifications before passing them to registered listeners.
 * onReaderEvent and onCardEvent go through updateState, which keeps the last reader and card event
 * sent for each ASCII device id. It turns each request into the notifications needed to reach the
 * new state from the recorded one, adding implied intermediate events. Start and error events
 * bypass this state. Every notification is queued on one single-thread executor, so listeners get
 * them in queue order on that thread. Adding a listener can also register a Bluetooth state
 * receiver that detaches type 8 readers when the adapter turns off.
 */
package com.welrotec.idgo800.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.util.HexCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EventManager implements EventsListener {
    private static final IDGoLogger.LogType logger = IDGoLogger.createType(0, "IDGoEventsManager");
    private static final EventManager instance = new EventManager();
    private BluetoothStateReceiver bluetoothReceiver;
    /**
     * Copy-on-write, so each delivery loop iterates a snapshot and listeners can be added or
     * removed while a delivery is running.
     */
    private List<EventsListener> listeners = new CopyOnWriteArrayList<EventsListener>();
    /**
     * A single thread runs one notification at a time, in the order they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guarded by this object's lock; after reset clears it, the next event for an id starts again
     * from a null state.
     */
    private HashMap<String, EventState> states = new HashMap();

    final class BluetoothStateReceiver extends BroadcastReceiver {
        private BluetoothStateReceiver() {
        }

        public final void onReceive(Context c, Intent intent) {
            // State 10 is BluetoothAdapter.STATE_OFF and 12 is STATE_ON; only turning off acts,
            // and a missing extra falls to the default branch and is ignored.
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
                    case 10:
                        EventManager.this.detachBleReaders();
                        return;
                    case 12:
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Holds the last reader and card event actually sent for one id; each is null until the first
     * notification of its kind.
     */
    final class EventState {
        CardEvent cardEvent;
        final String id;
        ReaderEvent readerEvent;
        final int type;

        public EventState(String id, int type) {
            this.id = id;
            this.type = type;
        }
    }

    private EventManager() {
    }

    public static EventManager getInstance() {
        return instance;
    }

    /**
     * Null and duplicate listeners are ignored. The Bluetooth receiver is created only while the
     * field is null, and only when a context exists and ConfigManager reports BLE readers enabled.
     */
    public final synchronized void addListener(EventsListener listener) {
        if (listener != null) {
            if (this.listeners.contains(listener)) {
                new StringBuilder("Listener ").append(listener).append(" already registered");
            } else {
                this.listeners.add(listener);
                new StringBuilder("Added Listener ").append(listener);
                if (this.bluetoothReceiver == null) {
                    Context context = IDGoMain.getContext();
                    if (context != null && ConfigManager.isBleReaderEnabled(context)) {
                        this.bluetoothReceiver = new BluetoothStateReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                        context.registerReceiver(this.bluetoothReceiver, filter);
                    }
                }
            }
        }
    }

    /**
     * Removing the last listener calls reset, which also forgets every recorded state, so devices
     * that report again are announced from scratch.
     */
    public final synchronized void removeListener(EventsListener listener) {
        if (this.listeners.remove(listener)) {
            new StringBuilder("Listener ").append(listener).append(" removed");
        } else {
            new StringBuilder("Listener ").append(listener).append(" not registered");
        }
        if (this.listeners.size() == 0) {
            reset();
        }
    }

    public final synchronized void reset() {
        this.listeners.clear();
        this.states.clear();
    }

    /**
     * Each detach goes through updateState, so it reaches listeners only for ids BleDeviceUtils
     * still reports as paired and not already Detached, after any implied disconnect and card
     * removal.
     */
    public final synchronized void detachBleReaders() {
        for (Map.Entry<String, EventState> ee : this.states.entrySet()) {
            EventState nes = ee.getValue();
            if (nes.type == 8) {
                onReaderEvent(8, nes.id.getBytes(), ReaderEvent.ReaderDetached);
            }
        }
    }

    /**
     * Dropped when no listener is registered at call time; otherwise each listener is called on
     * the executor, and one that throws does not stop the others.
     */
    public final synchronized void onIDGoStarted(final int[] readerTypes) {
        if (this.listeners.size() != 0) {
            this.executor.execute(new Runnable() {
                public final void run() {
                    for (EventsListener listener : EventManager.this.listeners) {
                        try {
                            listener.onIDGoStarted(readerTypes);
                        } catch (Throwable th) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Nothing is sent from here; updateState decides what listeners see.
     */
    public final void onReaderEvent(int readerType, byte[] deviceId, ReaderEvent event) {
        if (IDGoLogger.isDebugFlagSet()) {
            new StringBuilder("Reader event=").append(event).append(" readerType=").append(readerType).append(" deviceId=").append(HexCodec.toHex(deviceId));
        }
        updateState(readerType, deviceId, event, null);
    }

    public final void onCardEvent(int readerType, byte[] deviceId, CardEvent event) {
        if (IDGoLogger.isDebugFlagSet()) {
            new StringBuilder("Card event=").append(event).append(" readerType=").append(readerType).append(" deviceId=").append(HexCodec.toHex(deviceId));
        }
        updateState(readerType, deviceId, null, event);
    }

    /**
     * Sent without state tracking and dropped when no listener is registered; exceptions from a
     * listener are swallowed the same way.
     */
    public final synchronized void onErrorEvent(final int readerType, final byte[] deviceId, final ErrorEvent error) {
        if (this.listeners.size() != 0) {
            this.executor.execute(new Runnable() {
                public final void run() {
                    for (EventsListener listener : EventManager.this.listeners) {
                        try {
                            listener.onErrorEvent(readerType, deviceId, error);
                        } catch (Throwable th) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds this lock for the whole transition, so the checks and state writes of two events
     * cannot interleave. A type 8 event for an id that BleDeviceUtils reports as unpaired is
     * dropped without creating a state. A reader event equal to the recorded one is ignored, and
     * when both kinds are given the reader transition runs first.
     */
    private synchronized void updateState(int readerType, byte[] deviceId, ReaderEvent newReaderEvent, CardEvent newCardEvent) {
        if (newReaderEvent != null || newCardEvent != null) {
            String id = HexCodec.toAsciiString(deviceId);
            if (readerType != 8 || BleDeviceUtils.isExistBlePairedDevice(id)) {
                EventState s = this.states.get(id);
                if (s == null) {
                    s = new EventState(id, readerType);
                    this.states.put(id, s);
                }
                new StringBuilder("Previous state: id=").append(s.id).append(" readerEvent=").append(s.readerEvent).append(" cardEvent=").append(s.cardEvent).append(" newReaderEvent=").append(newReaderEvent).append(" newCardEvent=").append(newCardEvent);
                if (!(newReaderEvent == null || s == null || newReaderEvent == s.readerEvent)) {
                    CardEvent oldEvent;
                    // Attached is accepted only from nothing or Detached; Connected adds a missing
                    // Attached; Disconnected is accepted only from Connected and first disconnects
                    // a connected card; Detached first unwinds whatever is still open.
                    switch (newReaderEvent) {
                        case ReaderAttached:
                            if (s.readerEvent == null || s.readerEvent == ReaderEvent.ReaderDetached) {
                                notifyReaderEvent(readerType, deviceId, newReaderEvent);
                                s.readerEvent = newReaderEvent;
                            }
                            break;
                        case ReaderConnected:
                            if (s.readerEvent == null || s.readerEvent == ReaderEvent.ReaderDetached) {
                                notifyReaderEvent(readerType, deviceId, ReaderEvent.ReaderAttached);
                            }
                            notifyReaderEvent(readerType, deviceId, newReaderEvent);
                            s.readerEvent = newReaderEvent;
                            break;
                        case ReaderDisconnected:
                            if (s.readerEvent == ReaderEvent.ReaderConnected) {
                                if (s.cardEvent == CardEvent.CardConnected) {
                                    CardEvent cardEvent = CardEvent.CardDisconnected;
                                    notifyCardEvent(readerType, deviceId, cardEvent);
                                    s.cardEvent = cardEvent;
                                }
                                notifyReaderEvent(readerType, deviceId, newReaderEvent);
                                s.readerEvent = newReaderEvent;
                            }
                            break;
                        case ReaderDetached:
                            if (s.readerEvent == ReaderEvent.ReaderConnected) {
                                // This recursive call re-enters the same lock. Example from
                                // Connected with CardConnected: it sends CardDisconnected then
                                // ReaderDisconnected, and the lines below then send CardRemoved
                                // and ReaderDetached, in that order.
                                updateState(readerType, deviceId, ReaderEvent.ReaderDisconnected, null);
                            }
                            oldEvent = s.cardEvent;
                            if (oldEvent == CardEvent.CardInserted || oldEvent == CardEvent.CardConnected || oldEvent == CardEvent.CardDisconnected) {
                                CardEvent cardEvent = CardEvent.CardRemoved;
                                notifyCardEvent(readerType, deviceId, cardEvent);
                                s.cardEvent = cardEvent;
                            }
                            notifyReaderEvent(readerType, deviceId, newReaderEvent);
                            s.readerEvent = newReaderEvent;
                            break;
                    }
                }
                if (!(newCardEvent == null || s == null || newCardEvent == s.cardEvent)) {
                    // Card events follow the same pattern: Inserted only from nothing or Removed,
                    // Connected adds a missing Inserted, Disconnected only from Connected, and
                    // Removed adds a Disconnected for a connected card. A CardConnected after
                    // CardDisconnected is passed on without a new Inserted.
                    switch (newCardEvent) {
                        case CardInserted:
                            if (s.cardEvent == null || s.cardEvent == CardEvent.CardRemoved) {
                                notifyCardEvent(readerType, deviceId, newCardEvent);
                                s.cardEvent = newCardEvent;
                            }
                            break;
                        case CardConnected:
                            if (s.cardEvent == null || s.cardEvent == CardEvent.CardRemoved) {
                                notifyCardEvent(readerType, deviceId, CardEvent.CardInserted);
                            }
                            notifyCardEvent(readerType, deviceId, newCardEvent);
                            s.cardEvent = newCardEvent;
                            break;
                        case CardDisconnected:
                            if (s.cardEvent == CardEvent.CardConnected) {
                                notifyCardEvent(readerType, deviceId, newCardEvent);
                                s.cardEvent = newCardEvent;
                            }
                            break;
                        case CardRemoved:
                            if (s.cardEvent == CardEvent.CardConnected) {
                                notifyCardEvent(readerType, deviceId, CardEvent.CardDisconnected);
                            }
                            notifyCardEvent(readerType, deviceId, newCardEvent);
                            s.cardEvent = newCardEvent;
                            break;
                    }
                }
                new StringBuilder("New state: id=").append(s.id).append(" readerEvent=").append(s.readerEvent).append(" cardEvent=").append(s.cardEvent);
            }
        }
    }

    /**
     * Called with this lock held, but listeners run later on the executor thread, after any
     * notification queued before.
     */
    private void notifyReaderEvent(final int readerType, final byte[] deviceId, final ReaderEvent event) {
        new StringBuilder("Notifying reader event: ").append(event);
        this.executor.execute(new Runnable() {
            public final void run() {
                for (EventsListener listener : EventManager.this.listeners) {
                    try {
                        listener.onReaderEvent(readerType, deviceId, event);
                    } catch (Throwable th) {
                    }
                }
            }
        });
    }

    /**
     * Card counterpart of notifyReaderEvent, with the same queue ordering and per-listener
     * exception handling.
     */
    private void notifyCardEvent(final int readerType, final byte[] deviceId, final CardEvent event) {
        new StringBuilder("Notifying card event: ").append(event);
        this.executor.execute(new Runnable() {
            public final void run() {
                for (EventsListener listener : EventManager.this.listeners) {
                    try {
                        listener.onCardEvent(readerType, deviceId, event);
                    } catch (Throwable th) {
                    }
                }
            }
        });
    }
}
