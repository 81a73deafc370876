/*
 * Connects BluetoothReader drivers over GATT to an AcrBleReaderDevice installed by
 * ShadowedAcrReader, then checks authentication, card status, power and APDU exchange. listen
 * turns every driver callback into an object on one blocking queue, and next takes them in order
 * with a 5 s limit, so each assertion reads the event that the call before it produced. connect
 * returns once the detected reader has been queued and, when notify is set, once notifications are
 * on. The card answers SELECT with 90 00 and reverses any other APDU, appending 90 00.
 */
package com.obvario.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.obvario.bluetooth.sim.AcrBleReaderDevice;
import com.obvario.bluetooth.sim.ReversingCard;
import com.obvario.bluetooth.sim.ShadowedAcrReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The ACR drivers over GATT, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AcrReaderTest {

    /**
     * Sent by authenticate in every test; the device is built with this key except in the
     * wrong-key test.
     */
    private static final byte[] MASTER_KEY = filled(16, 0xFF);
    private static final byte[] ATR = ReversingCard.ATR;
    private static final AcrBleReaderDevice.Card CARD = new ReversingCard();

    /**
     * Written by the driver's listeners and read by next; JUnit makes a new instance for each
     * test, so events never carry over between tests.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Test
    public void acr1255ConnectsAuthenticatesAndExchangesApdus() throws Exception {
        BluetoothReader reader = connect(AcrBleReaderDevice.ACR1255U_J1, MASTER_KEY);
        assertTrue(reader instanceof Acr1255uj1Reader);
        authenticateAndPowerOn(reader);

        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        assertTrue(reader.transmitApdu(select));
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, (byte[]) next());
        // A command and a reply longer than 256 bytes go in parts.
        byte[] update = filled(300, 0x11);
        update[1] = (byte) 0xD6;
        assertTrue(reader.transmitApdu(update));
        byte[] reply = (byte[]) next();
        // The 300-byte command is not a SELECT, so the card reverses it: the reply has 300 + 2 =
        // 302 bytes, index 298 holds the D6 from index 1 (300 - 1 - 1), and index 300 holds the 90
        // that is appended.
        assertEquals(302, reply.length);
        assertEquals((byte) 0xD6, reply[298]);
        assertEquals((byte) 0x90, reply[300]);

        assertTrue(reader.powerOffCard());
        // The power-off listener queues its Integer result, which must be 0 here.
        assertEquals(0, next());
    }

    @Test
    public void acr3901ConnectsAuthenticatesAndExchangesApdus() throws Exception {
        BluetoothReader reader = connect(AcrBleReaderDevice.ACR3901U_S1, MASTER_KEY);
        assertTrue(reader instanceof Acr3901us1Reader);
        authenticateAndPowerOn(reader);

        assertTrue(reader.transmitApdu(new byte[] {(byte) 0x80, 0x01, 0x02, 0x03}));
        // The four bytes 80 01 02 03 come back reversed with 90 00 appended, six bytes in all.
        assertArrayEquals(new byte[] {0x03, 0x02, 0x01, (byte) 0x80, (byte) 0x90, 0x00}, (byte[]) next());
    }

    @Test
    public void aWrongMasterKeyFailsAndTheCardStaysClosed() throws Exception {
        // The device expects 16 bytes of 0x41 while authenticate sends FF bytes, so authentication
        // reports code 8 and power-on then yields ATR error 6 instead of the ATR.
        BluetoothReader reader = connect(AcrBleReaderDevice.ACR1255U_J1, filled(16, 0x41));
        assertTrue(reader.authenticate(MASTER_KEY));
        assertEquals(8, next());
        assertTrue(reader.powerOnCard());
        assertEquals("atr error 6", next());
    }

    @Test
    public void acr1255AuthenticationAskedBeforeNotificationsCanStartLater() throws Exception {
        // With notify false, connect returns right after detection; authenticate returns false
        // until enabling notifications has completed, then succeeds.
        BluetoothReader reader = connect(AcrBleReaderDevice.ACR1255U_J1, MASTER_KEY, false);
        assertFalse(reader.authenticate(MASTER_KEY));
        assertTrue(reader.enableNotification(true));
        assertEquals("notifications on", next());
        assertTrue(reader.authenticate(MASTER_KEY));
        assertEquals(0, next());
    }

    /**
     * Each call returns true once sent, and its result comes later as a queued event: status 2
     * before power-on, then the ATR, then status 3.
     */
    private void authenticateAndPowerOn(BluetoothReader reader) throws Exception {
        assertTrue(reader.authenticate(MASTER_KEY));
        assertEquals(0, next());
        assertTrue(reader.getCardStatus());
        assertEquals("status 2", next());
        assertTrue(reader.powerOnCard());
        assertArrayEquals(ATR, (byte[]) next());
        assertTrue(reader.getCardStatus());
        assertEquals("status 3", next());
    }

    private BluetoothReader connect(int model, byte[] readerKey) throws Exception {
        return connect(model, readerKey, true);
    }

    // Connects as BlueToothReaderIO does: the manager detects the reader once connected.
    private BluetoothReader connect(int model, byte[] readerKey, boolean notify) throws Exception {
        AcrBleReaderDevice device = new AcrBleReaderDevice(model, readerKey, CARD);
        BluetoothDevice bluetoothDevice = ShadowedAcrReader.install(device, "00:11:22:33:44:55", true);
        BluetoothReaderManager manager = new BluetoothReaderManager();
        BluetoothReaderGattCallback callback = new BluetoothReaderGattCallback();
        // The listener is set before connectGatt so that it is in place when the interceptor's
        // connection notice arrives; detection runs only for STATE_CONNECTED.
        callback.setOnConnectionStateChangeListener((gatt, status, newState) -> {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                manager.detectReader(gatt, callback);
            }
        });
        // listen attaches every listener and queues the reader before notifications are enabled,
        // so the enable's completion event follows the reader on the queue.
        manager.setOnReaderDetectionListener(reader -> {
            listen(reader);
            if (notify) {
                reader.enableNotification(true);
            }
        });
        BluetoothGatt gatt = bluetoothDevice.connectGatt(RuntimeEnvironment.getApplication(),
            false, callback);
        // The reader is the first event; with notify set, the second must be the notifications
        // event, so each test starts reading with an empty queue.
        Object reader = next();
        if (notify) {
            assertEquals("notifications on", next());
        }
        return (BluetoothReader) reader;
    }

    private void listen(BluetoothReader reader) {
        // Only a completion that leaves mNotificationEnabled set queues an event; a failed enable
        // queues nothing, and next then times out.
        reader.setOnEnableNotificationCompleteListener((r, result) -> {
            if (r.mNotificationEnabled) {
                events.add("notifications on");
            }
        });
        reader.setOnAuthenticationCompleteListener((r, errorCode) -> events.add(errorCode));
        reader.setOnCardStatusAvailableListener((r, status, errorCode) ->
            events.add("status " + status));
        // On success the bytes are queued, and on failure a string carrying the code, so one
        // equality check tells the two apart.
        reader.setOnAtrAvailableListener((r, atr, errorCode) ->
            events.add(errorCode == 0 ? atr : "atr error " + errorCode));
        reader.setOnResponseApduAvailableListener((r, apdu, errorCode) ->
            events.add(errorCode == 0 ? apdu : "apdu error " + errorCode));
        reader.setOnCardPowerOffCompleteListener((r, result) -> events.add(result));
        events.add(reader);
    }

    private Object next() throws InterruptedException {
        // An empty wait of 5 s fails the test instead of returning null.
        Object event = events.poll(5, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no event from the reader");
        }
        return event;
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }
}
