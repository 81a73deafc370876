package com.welrotec.idgo800.internal;

import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.HexCodec;

public final class CardFileWriter {

    // Increments the 16-bit counters of the "cardcf" file at offset 4 and offset 2
    // by the supplied deltas (only when a delta is positive). Errors are swallowed.
    public static void patchCardConfig(CardModule cardModule, int sizeDelta, int appletCountDelta) {
        try {
            byte[] cardConfig = cardModule.readFile("cardcf", 0);
            // Zero or negative deltas leave a counter unchanged. The file is still written back
            // when neither counter changed.
            if (sizeDelta > 0) {
                int totalSize = ByteUtils.readUnsignedShort(cardConfig, 4);
                ByteUtils.copy(ByteUtils.shortToBytes(totalSize + sizeDelta), 0, cardConfig, 4, 2);
            }
            if (appletCountDelta > 0) {
                int appletCount = ByteUtils.readUnsignedShort(cardConfig, 2);
                ByteUtils.copy(ByteUtils.shortToBytes(appletCount + appletCountDelta), 0, cardConfig, 2, 2);
            }
            cardModule.writeFile("cardcf", cardConfig);
        } catch (Exception e) {
            // ignore - best effort card configuration update
        }
    }

    // Writes (or clears) one record of the file mscp\cmapfile. The file holds fixed 86-byte records:
    //   bytes 0..79  - the name, one character every 2 bytes
    //   byte  80     - flags
    //   bytes 82..83 - 16-bit value written for role 2
    //   bytes 84..85 - 16-bit value written for other roles
    // `entry` is the record index, `otarIndex` the 16-bit value to store. `remove` clears the record.
    // Best-effort: any failure is swallowed and not reported.
    public static void writeCmapEntry(CardModule cardModule, String hexName, byte entry, int otarIndex,
                                      byte role, boolean remove) {
        try {
            byte[] cmap = cardModule.readFile("mscp\\cmapfile", 0);
            // Detect whether any existing record carries the flag 0x02 at byte 80.
            boolean versionBearing = true;
            // Assumes the file holds whole 86-byte records. A shorter tail record makes cmap[i +
            // 80] throw, the catch swallows it, and nothing is written.
            for (int i = 0; i < cmap.length; i += 86) {
                if ((cmap[i + 80] & 0x02) == 0x02) {
                    versionBearing = false;
                    break;
                }
            }
            // New file sized for the record count reported by queryFreeSpace()[1].
            byte[] width = new byte[cardModule.queryFreeSpace()[1] * 86];
            // Copy the existing table verbatim, then patch the single target entry.
            ByteUtils.copy(cmap, 0, width, 0, cmap.length);
            // entry is a signed byte, so indices above 127 give a negative slot and throw.
            int slot = entry * 86;

            if (!remove) {
                if (hexName == null) {
                    // No name supplied: synthesize the placeholder name
                    // "Container #NN" (two-digit record index), one character every 2 bytes.
                    width[slot] = 0x43;     // 'C'
                    width[slot + 2] = 0x6F; // 'o'
                    width[slot + 4] = 0x6E; // 'n'
                    width[slot + 6] = 0x74; // 't'
                    width[slot + 8] = 0x61; // 'a'
                    width[slot + 10] = 0x69; // 'i'
                    width[slot + 12] = 0x6E; // 'n'
                    width[slot + 14] = 0x65; // 'e'
                    width[slot + 16] = 0x72; // 'r'
                    width[slot + 18] = 0x20; // ' '
                    width[slot + 20] = 0x23; // '#'
                    int d = slot + 22;
                    // The suffix covers indices 0..19: 7 gives "07", 12 gives "12".
                    if (entry < 10) {
                        width[d] = 0x30;                    // '0'
                        width[d + 2] = (byte) (entry + 0x30);
                    } else {
                        width[d] = 0x31;                    // '1'
                        width[d + 2] = (byte) (entry - 10 + 0x30);
                    }
                } else {
                    byte[] raw = HexCodec.toBytes(hexName);
                    // Name bytes go in verbatim. More than 80 would run into the flag byte.
                    ByteUtils.copy(raw, 0, width, slot, raw.length);
                }
                // slot now points at byte 80 of the record, so slot + 2 and slot + 4 are record
                // offsets 82 and 84.
                slot += 80;
                // The flag is 0x03 when no record had 0x02, including the record being
                // overwritten. Otherwise it is 0x01.
                width[slot] = (byte) (1 + (versionBearing ? 0x02 : 0x00)); // flags
                // role 2 stores the value at offset 82 of the record, other roles at offset 84
                if (role == 2) {
                    ByteUtils.copy(ByteUtils.shortToBytes(otarIndex), 0, width, slot + 2, 2);
                } else {
                    ByteUtils.copy(ByteUtils.shortToBytes(otarIndex), 0, width, slot + 4, 2);
                }
            } else {
                // Remove path: clear the whole 86-byte record.
                ByteUtils.fill(width, slot, (byte) 0x00, 86);
            }

            cardModule.writeFile("mscp\\cmapfile", width);
        } catch (Exception e) {
            // ignore - best effort container file update
        }
    }
}
