package com.welrotec.idgo800.internal.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.idgo800.internal.provider.BaseReader;
import com.welrotec.idgo800.internal.provider.ReaderManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * CCID card reader over Android's USB host API. open() claims the device's smart-card interface,
 * connect() powers the card on (its answer is the ATR), and each APDU goes in a CCID XfrBlock
 * message on the bulk endpoints.
 */
final class UsbCardReader extends BaseReader {

    private static final int HEADER = 10;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface cardInterface;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private byte[] atr;
    private byte sequence;

    UsbCardReader(ReaderManager manager, UsbDevice device) {
        super(manager);
        this.device = device;
        this.identifier = identifierOf(device).getBytes();
        this.friendlyName = device.getProductName() != null ? device.getProductName() : "USB-" + identifierOf(device);
    }

    /**
     * The identifier of the reader on the given device: vendor and product id, and the device's
     * path on the bus.
     */
    static String identifierOf(UsbDevice device) {
        return String.format(Locale.US, "%04X:%04X %s", device.getVendorId(), device.getProductId(), device.getDeviceName());
    }

    @Override
    public final void open() throws GMMException {
        synchronized (lock) {
            if (isOpen()) {
                return;
            }
            for (int i = 0; i < device.getInterfaceCount() && cardInterface == null; i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                    cardInterface = device.getInterface(i);
                }
            }
            if (cardInterface == null) {
                throw new GMMException(1008, "USB device has no smart card interface");
            }
            for (int i = 0; i < cardInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = cardInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        bulkIn = endpoint;
                    } else {
                        bulkOut = endpoint;
                    }
                }
            }
            UsbManager usbManager = (UsbManager) manager.getConfig().getSystemService(Context.USB_SERVICE);
            UsbDeviceConnection opened = usbManager.openDevice(device);
            if (bulkIn == null || bulkOut == null || opened == null) {
                throw new GMMException(1008, "USB device is null or not opened");
            }
            if (!opened.claimInterface(cardInterface, true)) {
                opened.close();
                throw new GMMException(1008, "USB smart card interface is busy");
            }
            connection = opened;
        }
    }

    @Override
    public final boolean isOpen() {
        return connection != null;
    }

    /**
     * Powers the card on; its answer is the ATR.
     */
    @Override
    public final void connect() throws GMMException {
        if (!isOpen()) {
            throw new GMMException(3, "Reader not open yet");
        }
        synchronized (lock) {
            if (atr == null) {
                atr = exchange((byte) 0x62, new byte[0]);
            }
        }
    }

    @Override
    public final boolean isConnected() {
        return atr != null;
    }

    @Override
    public final void selectApplet(byte[] aid) throws GMMException {
        if (aid == null || aid.length == 0) {
            throw new IllegalArgumentException("aid should not be null or empty");
        }
        if (!isConnected()) {
            connect();
        }
        apdu = new Apdu(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00 });
        apdu.setData(aid);
        apdu.setLe(0);
        apdu.setResponse(transmitSecure(apdu.toBytes()));
        readFullResponse();
    }

    @Override
    public final byte[] getAtr() {
        return atr;
    }

    /**
     * Powers the card off; the reader stays open.
     */
    @Override
    public final void disconnect() throws GMMException {
        synchronized (lock) {
            if (atr != null && isOpen()) {
                atr = null;
                exchange((byte) 0x63, new byte[0]);
            }
            atr = null;
        }
    }

    @Override
    public final void close() throws GMMException {
        if (!isOpen()) {
            return;
        }
        try {
            disconnect();
        } finally {
            synchronized (lock) {
                connection.releaseInterface(cardInterface);
                connection.close();
                connection = null;
            }
        }
    }

    @Override
    public final byte[] transmitSecure(byte[] command) throws GMMException {
        return transmit(command, true);
    }

    @Override
    public final byte[] transmitPlain(byte[] command) throws GMMException {
        return transmit(command, false);
    }

    @Override
    protected final byte[] wrapSecure(byte[] plain) {
        return plain;
    }

    @Override
    protected final byte[] sendApdu(byte[] command) throws GMMException {
        return exchange((byte) 0x6F, command);
    }

    /**
     * Sends one CCID command to slot 0 and returns the data of the reader's answer. The reader may
     * ask for more time first (status 0x80), which is waited for.
     */
    private byte[] exchange(byte type, byte[] data) throws GMMException {
        byte seq = sequence++;
        byte[] message = new byte[HEADER + data.length];
        message[0] = type;
        message[1] = (byte) data.length;
        message[2] = (byte) (data.length >> 8);
        message[3] = (byte) (data.length >> 16);
        message[4] = (byte) (data.length >> 24);
        message[6] = seq;
        System.arraycopy(data, 0, message, HEADER, data.length);
        int timeout = (int) getReadTimeout();
        if (connection.bulkTransfer(bulkOut, message, message.length, timeout) != message.length) {
            throw new GMMException(1008, "USB write failed");
        }
        while (true) {
            byte[] answer = read(timeout);
            if (answer[6] != seq) {
                continue;
            }
            int status = answer[7] & 0xFF;
            if ((status & 0xC0) == 0x80) {
                continue;
            }
            if ((status & 0xC0) == 0x40) {
                throw new GMMException(4002, String.format(Locale.US, "CCID error %02X, slot status %02X",
                        answer[8] & 0xFF, status & 0x03));
            }
            return Arrays.copyOfRange(answer, HEADER, answer.length);
        }
    }

    /**
     * Reads one whole CCID answer, which may span several bulk packets.
     */
    private byte[] read(int timeout) throws GMMException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] packet = new byte[Math.max(bulkIn.getMaxPacketSize(), 64)];
        int expected = HEADER;
        while (answer.size() < expected) {
            int n = connection.bulkTransfer(bulkIn, packet, packet.length, timeout);
            if (n <= 0) {
                throw new GMMException(1008, "USB read failed");
            }
            answer.write(packet, 0, n);
            if (answer.size() >= HEADER) {
                byte[] head = answer.toByteArray();
                expected = HEADER + ((head[1] & 0xFF) | (head[2] & 0xFF) << 8 | (head[3] & 0xFF) << 16 | (head[4] & 0x7F) << 24);
            }
        }
        return Arrays.copyOf(answer.toByteArray(), expected);
    }
}
