/*
 * Checks card-module selection and the APDUs that PinApplet, AbstractMDCard and PkiApplet build,
 * against PivCard, a CardChannel that logs every command and answers by fixed rules.
 * ReaderDiscovery.createCardModule picks a module by the applet the card selects, while the applet
 * classes are built directly on the same channel. JUnit makes a new test instance for each test,
 * so every test starts with an empty sent list.
 */
package com.welrotec.idgo800.internal.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrotec.card.core.CardVersion;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.gmm.core.ReaderDescriptor;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.idgo800.internal.ReaderDiscovery;
import com.welrotec.idgo800.internal.channel.CardChannel;
import com.welrotec.idgo800.internal.mdcard.AbstractMDCard;
import com.welrotec.idgo800.internal.pin.PinApplet;
import com.welrotec.idgo800.internal.pki.PkiApplet;
import com.welrotec.idgo800.internal.piv.UsbCardModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The card modules and the command layers under them, over a PIV card in a USB reader.
 */
@RunWith(RobolectricTestRunner.class)
public class CardCommandsTest {
    /**
     * Its 11 bytes match the length byte 0x0B of the SELECT header checked below.
     */
    private static final byte[] PIV_AID = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00, 0x01, 0x00};

    private final PivCard card = new PivCard();

    @Test
    public void theCardModuleIsTheOneWhoseAppletTheCardSelects() throws Exception {
        // neither the MD nor the .NET applet is there
        assertNull(ReaderDiscovery.createCardModule(card, 1));
        assertNull(ReaderDiscovery.createCardModule(card, 2));

        CardModule module = ReaderDiscovery.createCardModule(card, -1);
        assertTrue(module instanceof UsbCardModule);
        // The last command was SELECT by name (00 A4 04 00) with a length of 11, the AID's size.
        assertArrayEquals(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x0B}, Arrays.copyOf(card.last(), 5));
        // PivCard answers GET CHALLENGE with 8 data bytes and 90 00; the module returns only the 8
        // and sent 00 84 00 00 00.
        assertEquals(8, module.getChallenge().length);
        assertArrayEquals(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x00}, card.last());
    }

    @Test
    public void pinsShorterThanEightBytesArePadded() throws Exception {
        PinApplet applet = new PinApplet(CardVersion.PIV, card);
        applet.changeReferenceData((byte) 0x80, "1234".getBytes(), "567890".getBytes());
        // P2 is 0x80 and Lc is 16, because each PIN is filled up to 8 bytes with 0xFF: four for
        // 1234 and two for 567890.
        assertArrayEquals(new byte[] {0x00, 0x24, 0x00, (byte) 0x80, 0x10,
                '1', '2', '3', '4', -1, -1, -1, -1, '5', '6', '7', '8', '9', '0', -1, -1}, card.last());
    }

    @Test
    public void onlySecuredMdCommandsTakeTheStatusWordFromTheirData() throws Exception {
        AbstractMDCard md = new AbstractMDCard(CardVersion.MD, card);
        // data that reads like a secured status word object (99 02 63 00) and the status 90 00
        card.next = new byte[] {(byte) 0x99, 0x02, 0x63, 0x00, 0x01, (byte) 0x90, 0x00};
        md.transmit((byte) 0x00, (byte) 0xCA, (byte) 0x00, (byte) 0x00, null);
        // With class byte 0x00 the status comes from the last two bytes, 90 00.
        assertEquals((short) 0x9000, md.getStatusWord());

        card.next = new byte[] {(byte) 0x99, 0x02, 0x63, 0x00, 0x01, (byte) 0x90, 0x00};
        md.transmit((byte) 0x0C, (byte) 0xCA, (byte) 0x00, (byte) 0x00, null);
        // With class byte 0x0C the status is read from the 99 02 object in the data, which gives
        // 63 00.
        assertEquals((short) 0x6300, md.getStatusWord());
    }

    @Test
    public void aPkiPayloadOfWholeChunksGoesOutInThatManyCommands() throws Exception {
        byte[] payload = new byte[488];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        new PkiApplet(CardVersion.NET, card).sendCommand(payload);
        // two chunks of 244 bytes, each behind the 11-byte chunk header
        assertEquals(2, card.sent.size());
        // Each command holds 5 header bytes, the 11-byte chunk header and 244 payload bytes, 255
        // data bytes in all; bytes 16 to 259 of the second command are payload bytes 244 to 487.
        assertArrayEquals(Arrays.copyOfRange(payload, 244, 488), Arrays.copyOfRange(card.last(), 5 + 11, 5 + 255));
    }

    /** A PIV card in a USB reader: it selects only the PIV applet and gives 8-byte challenges. */
    private static final class PivCard extends CardChannel {
        final List<byte[]> sent = new ArrayList<byte[]>();
        /**
         * One-shot answer: exchangeData returns it once and then clears it.
         */
        byte[] next;

        byte[] last() {
            return sent.get(sent.size() - 1);
        }

        @Override
        public byte[] exchangeData(byte[] apdu) {
            sent.add(apdu);
            if (next != null) {
                byte[] answer = next;
                next = null;
                return answer;
            }
            // Only a SELECT whose bytes after the 5-byte header are exactly PIV_AID succeeds, so a
            // trailing Le byte would make it answer 6A 82.
            if (apdu[1] == (byte) 0xA4 && Arrays.equals(Arrays.copyOfRange(apdu, 5, apdu.length), PIV_AID)) {
                return new byte[] {(byte) 0x90, 0x00};
            }
            if (apdu[1] == (byte) 0x84) {
                return new byte[] {1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x90, 0x00};
            }
            // Every other command, including a SELECT of any other AID, gets 6A 82.
            return new byte[] {0x6A, (byte) 0x82};
        }

        @Override
        public byte[] exchangeData(byte[] apdu, int timeout) {
            // The timeout is ignored.
            return exchangeData(apdu);
        }

        @Override
        public ReaderDescriptor getDescriptor() {
            return new ReaderDescriptor(PivCard.class.getName(), "1", "test", "USB", null);
        }

        @Override
        public ReaderProvider getProvider() {
            return null;
        }

        @Override
        public void connect() {
        }

        @Override
        public void open(byte[] aid) {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public byte[] getAttribute(String name) {
            return null;
        }

        @Override
        public void setAttribute(String name, byte[] value) {
        }

        @Override
        public void setListener(Listener listener) {
        }

        @Override
        public byte[] getAtr() {
            return null;
        }
    }
}
