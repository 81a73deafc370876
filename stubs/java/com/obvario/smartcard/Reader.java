package com.obvario.smartcard;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

/**
 * Stand-in of the USB smart-card (CCID) reader library: one reader with one slot, for USB devices
 * of the smart-card class that the app holds permission for. The card in the slot is a
 * {@link SimulatedCard}, put in with {@link #insertCard} (null takes it out). Slot states follow
 * PC/SC: absent, present, powered, negotiable, specific.
 */
public class Reader {

    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_POWERED = 4;
    public static final int CARD_NEGOTIABLE = 5;
    public static final int CARD_SPECIFIC = 6;

    public static final int CARD_POWER_DOWN = 0;
    public static final int CARD_COLD_RESET = 1;
    public static final int CARD_WARM_RESET = 2;

    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private static SimulatedCard slotCard;

    private final UsbManager manager;
    private OnStateChangeListener listener;
    private UsbDevice device;
    private boolean powered;
    private int protocol;

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    /** Puts a card into the reader's slot, or takes it out with null. */
    public static synchronized void insertCard(SimulatedCard card) {
        // A real reader reports insertion and removal to its state-change listener. Here the card
        // is only swapped in a field shared by every Reader instance, and no listener hears of it
        // until that instance's next power, setProtocol or close.
        slotCard = card;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public boolean isSupported(UsbDevice device) {
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_CSCID) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                return true;
            }
        }
        return false;
    }

    public void open(UsbDevice device) {
        if (!isSupported(device)) {
            throw new IllegalArgumentException("The device is not supported.");
        }
        if (!manager.hasPermission(device)) {
            throw new SecurityException("No permission for " + device.getDeviceName());
        }
        this.device = device;
    }

    public void close() {
        int prev = getState(0);
        device = null;
        powered = false;
        protocol = 0;
        notifyState(prev);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public boolean isOpened() {
        return device != null;
    }

    public String getReaderName() {
        return device == null ? null : device.getProductName();
    }

    public int getState(int slot) {
        SimulatedCard card = card();
        if (device == null) {
            return CARD_UNKNOWN;
        } else if (card == null) {
            return CARD_ABSENT;
        } else if (!powered) {
            return CARD_PRESENT;
        }
        return protocol == 0 ? CARD_NEGOTIABLE : CARD_SPECIFIC;
    }

    public byte[] power(int slot, int action) throws ReaderException {
        SimulatedCard card = checkSlot(slot);
        int prev = getState(slot);
        protocol = 0;
        powered = action != CARD_POWER_DOWN;
        notifyState(prev);
        return powered ? card.getAtr() : null;
    }

    public int setProtocol(int slot, int preferredProtocols) throws ReaderException {
        checkSlot(slot);
        if (!powered) {
            throw new ReaderException("The card is not powered.");
        }
        int prev = getState(slot);
        // T=1 is chosen whenever it is preferred, without looking at the card's ATR; a real reader
        // negotiates a protocol the card supports.
        protocol = (preferredProtocols & PROTOCOL_T1) != 0 ? PROTOCOL_T1 : PROTOCOL_T0;
        notifyState(prev);
        return protocol;
    }

    public int transmit(int slot, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer, int recvBufferLength) throws ReaderException {
        SimulatedCard card = checkSlot(slot);
        if (!powered) {
            throw new ReaderException("The card is not powered.");
        }
        byte[] response = card.transmit(Arrays.copyOf(sendBuffer, sendBufferLength));
        if (response.length > recvBufferLength) {
            throw new ReaderException("The receive buffer is too small.");
        }
        System.arraycopy(response, 0, recvBuffer, 0, response.length);
        return response.length;
    }

    private SimulatedCard checkSlot(int slot) throws ReaderException {
        if (device == null) {
            throw new ReaderException("The reader is not opened.");
        }
        if (slot != 0) {
            throw new ReaderException("The slot number is invalid.");
        }
        SimulatedCard card = card();
        if (card == null) {
            powered = false;
            throw new RemovedCardException("The card is removed.");
        }
        return card;
    }

    private static synchronized SimulatedCard card() {
        return slotCard;
    }

    private void notifyState(int prev) {
        int curr = getState(0);
        if (listener != null && prev != curr) {
            listener.onStateChange(0, prev, curr);
        }
    }
}
