/*
 * Drives BlueToothReaderIO through the reader device that ShadowedAcrReader installs, using a card
 * that answers each command with its own bytes reversed, so every response can be predicted from
 * the command. Each test goes through the open helper, which fixes the order of calls: install the
 * device, construct the I/O, scan, check that exactly one reader name is listed, then open it. The
 * tests then cover card power, APDU exchange, the timeout on an unanswered command, battery level,
 * finishing the start after bonding, and opening again after a zero-battery report.
 */
package com.welnotix.readerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.obvario.bluetooth.sim.AcrBleReaderDevice;
import com.obvario.bluetooth.sim.ReversingCard;
import com.obvario.bluetooth.sim.ShadowedAcrReader;
import com.welnotix.mobilecardreader.ResponseAPDU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The BLE reader I/O against the reader stand-in: scan, open, power on, APDU, battery. */
@RunWith(RobolectricTestRunner.class)
public class BlueToothReaderIOTest {

    /**
     * powerOnCard must return exactly these bytes, the ATR of the card that every device here
     * carries.
     */
    private static final byte[] ATR = ReversingCard.ATR;
    private static final AcrBleReaderDevice.Card CARD = new ReversingCard();

    /**
     * The same address is used to install the device and later to look it up for the bond-state
     * broadcast.
     */
    private static final String ADDRESS = "00:11:22:33:44:66";
    private static final byte[] MASTER_KEY = new byte[16];

    static {
        // Every one of the 16 key bytes is 0xFF, and every device built in these tests gets this
        // same key.
        Arrays.fill(MASTER_KEY, (byte) 0xFF);
    }

    /**
     * The device must be installed before BlueToothReaderIO is constructed and scans; bonded sets
     * the device's starting bond state, and the test fails here unless exactly the device's name
     * is listed and openReader returns 0.
     */
    private BlueToothReaderIO open(AcrBleReaderDevice device, boolean bonded) throws Exception {
        ShadowedAcrReader.install(device, ADDRESS, bonded);
        BlueToothReaderIO io = new BlueToothReaderIO(RuntimeEnvironment.getApplication());
        io.startScanBluetoothDevices();
        assertEquals(Arrays.asList(device.getName()), io.listReaders());
        assertEquals(0, io.openReader());
        return io;
    }

    @Test
    public void acr1255OpensPowersTheCardAndRunsApdus() throws Exception {
        BlueToothReaderIO io = open(
            new AcrBleReaderDevice(AcrBleReaderDevice.ACR1255U_J1, MASTER_KEY, CARD), false);
        assertArrayEquals(ATR, io.powerOnCard());
        // The card reverses the command, so 80 CA 9F 7F 00 comes back as the data 00 7F 9F CA 80,
        // with status byte SW1 0x90.
        ResponseAPDU response = io.RunAPDU("80CA9F7F00");
        assertArrayEquals(new byte[] {0x00, 0x7F, (byte) 0x9F, (byte) 0xCA, (byte) 0x80},
            response.getData());
        assertEquals(0x90, response.getSW1());
        // The battery level comes back as a float, here 0.8, compared within 0.001.
        assertEquals(0.8f, io.getBatteryLevel(), 0.001f);
        assertEquals(0, io.powerOffCard());
        assertEquals(0, io.closeReader());
    }

    @Test
    public void runApduGivesUpAfterItsTimeoutOnASilentReader() throws Exception {
        AcrBleReaderDevice device =
            new AcrBleReaderDevice(AcrBleReaderDevice.ACR1255U_J1, MASTER_KEY, CARD);
        BlueToothReaderIO io = open(device, false);
        assertArrayEquals(ATR, io.powerOnCard());
        // The posted task holds the device busy for up to 5 seconds, so the next command gets no
        // answer.
        CountDownLatch silent = new CountDownLatch(1);
        device.post(() -> {
            try {
                silent.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        long start = System.currentTimeMillis();
        // The second argument is a timeout in milliseconds; when it runs out, RunAPDU returns null
        // instead of a response.
        assertNull(io.RunAPDU("80CA000000", 1000));
        // A bound of 3000 ms leaves slack above the 1000 ms timeout but stays well below the 5
        // second block, so passing shows the call gave up on its own.
        assertTrue(System.currentTimeMillis() - start < 3000);
        // Releases the blocked task so that it does not keep the device busy after the test.
        silent.countDown();
    }

    @Test
    public void aBondedAcr3901FinishesItsStart() throws Exception {
        BlueToothReaderIO io = open(
            new AcrBleReaderDevice(AcrBleReaderDevice.ACR3901U_S1, MASTER_KEY, CARD), true);
        assertArrayEquals(ATR, io.powerOnCard());
        assertEquals(0x90, io.RunAPDU("80CA000000").getSW1());
    }

    @Test
    public void anUnbondedAcr3901FinishesItsStartOnceBonded() throws Exception {
        BlueToothReaderIO io = open(
            new AcrBleReaderDevice(AcrBleReaderDevice.ACR3901U_S1, MASTER_KEY, CARD), false);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The bond state is changed first, so that the receiver of the broadcast below finds the
        // device already bonded.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper delivers the broadcast, which lets the start finish before the
        // card is powered on.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(ATR, io.powerOnCard());
    }

    @Test
    public void aLowBatteryReportIsForgottenAtTheNextConnect() throws Exception {
        AcrBleReaderDevice device =
            new AcrBleReaderDevice(AcrBleReaderDevice.ACR1255U_J1, MASTER_KEY, CARD);
        BlueToothReaderIO io = open(device, false);
        // The device now reports a battery level of zero.
        device.setBattery(0);
        CountDownLatch sent = new CountDownLatch(1);
        // The latch is counted down by a task posted after setBattery, and waiting on it gives the
        // device time to send the zero-battery report before the reader is closed.
        device.post(sent::countDown);
        sent.await(5, TimeUnit.SECONDS);
        io.closeReader();
        // A return of 0 from the new open shows that the earlier low-battery report does not carry
        // over to the next connection.
        assertEquals(0, io.openReader());
    }
}
