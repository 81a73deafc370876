/*
 * All card state lives in this object across transmit calls: an AID SELECT must come first and
 * resets the chosen file and both PIN checks, a file SELECT picks the EF that later commands act
 * on, and chained reads and writes carry their progress in the shared output and input buffers
 * between calls.
 */
package com.obvario.smartcard;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a BAROC_EXT bank/PKI smart card (applet A000000172950105), for the USB reader
 * stand-in ({@link Reader}) and the Bluetooth reader stand-in. It answers the ISO 7816 APDUs the
 * card-reader SDK sends: SELECT by AID and file id, READ RECORD of EF 1001/1002, VERIFY and CHANGE
 * of the PKI PIN (EF 00C7) and ATM PIN (EF 00C2) with a try counter, certificate object info
 * (4C), certificate and public key reads in parts (44), raw RSA with the slot key (4E), key
 * generation and object creation (42), certificate write (46) and move (72), label objects
 * (74 list, 7A append, 7C update, 7E read, 80 delete) and the ATM TAC (E2, an HMAC-SHA256 under a
 * card key). It makes its own 2048-bit RSA key pair and an X.509 certificate for it in slot 8001.
 */
public class SimulatedCard {

    private static final byte[] AID = hex("A000000172950105");
    private static final int TRIES = 3;
    private static final int PART = 200;

    /** A key/certificate slot (EF 8001..8004). */
    private static class Slot {
        KeyPair key;
        byte[] cert;
        byte[] notBefore = new byte[8];
        byte[] notAfter = new byte[8];
    }

    private final Map<String, Slot> slots = new HashMap<>();
    private final Map<String, LinkedHashMap<String, byte[]>> labels = new HashMap<>();
    private final Map<String, byte[][]> records = new HashMap<>();
    private final byte[] pkiPin = new byte[16];
    private final byte[] atmPin = new byte[8];
    private final byte[] tacKey = new byte[32];
    private int pkiTries = TRIES;
    private int atmTries = TRIES;

    private boolean selected;
    private String ef = "";
    private boolean pkiVerified;
    private boolean atmVerified;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private byte[] output;
    private int outputPos;

    /**
     * @param pkiPin  PKI PIN (ASCII, up to 16 chars)
     * @param atmPin  ATM PIN (hex digits, up to 16)
     * @param account account number kept under tag 3 of EF 1001 record 1
     */
    public SimulatedCard(String pkiPin, String atmPin, String account) throws Exception {
        Arrays.fill(this.pkiPin, (byte) 0xFF);
        System.arraycopy(pkiPin.getBytes(StandardCharsets.US_ASCII), 0, this.pkiPin, 0, pkiPin.length());
        setAtmPin(atmPin);
        SecureRandom random = new SecureRandom();
        random.nextBytes(tacKey);
        byte[] sn = new byte[8];
        random.nextBytes(sn);
        byte[] acc = account.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream ef1001 = new ByteArrayOutputStream();
        for (int tag = 1; tag <= 4; tag++) {
            byte[] value = tag == 3 ? acc : tag == 1 ? "004".getBytes(StandardCharsets.US_ASCII) : new byte[0];
            ef1001.write(tag);
            ef1001.write(value.length);
            ef1001.write(value, 0, value.length);
        }
        records.put("1001", new byte[][]{ef1001.toByteArray(), sn});
        records.put("1002", new byte[][]{sn});
        for (String fid : new String[]{"8001", "8002", "8003", "8004"}) {
            slots.put(fid, new Slot());
        }
        labels.put("8010", new LinkedHashMap<String, byte[]>());
        labels.put("8021", new LinkedHashMap<String, byte[]>());

        Slot slot = slots.get("8001");
        slot.key = newKey();
        Date from = new Date(System.currentTimeMillis() - 86400000L);
        Date to = new Date(System.currentTimeMillis() + 365 * 86400000L);
        X500Name issuer = new X500Name("C=TW,O=004,CN=Simulated Card CA");
        X500Name subject = new X500Name("C=TW,O=004,OU=" + hexOf(sn) + ",CN=Card Holder");
        slot.cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                issuer, new BigInteger(64, random), from, to, subject, slot.key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(slot.key.getPrivate()))).getEncoded();
        setDates(slot, from, to);
    }

    public byte[] getAtr() {
        return hex("3B8B800180" + "544D4341424152" + "4F4345");
    }

    /** Takes one command APDU and returns the response, data followed by SW1 SW2. */
    public synchronized byte[] transmit(byte[] apdu) {
        try {
            return run(apdu);
        } catch (RuntimeException e) {
            return sw(0x6F00);
        }
    }

    private byte[] run(byte[] apdu) throws RuntimeException {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + lc)) : new byte[0];
        if (ins == 0xA4 && p1 == 0x04) {
            selected = Arrays.equals(data, AID);
            ef = "";
            pkiVerified = atmVerified = false;
            return sw(selected ? 0x9000 : 0x6A82);
        }
        if (!selected) {
            return sw(0x6985);
        }
        Slot slot = slots.get(ef);
        Map<String, byte[]> labelFile = labels.get(ef);
        switch (ins) {
            case 0xA4: {
                String fid = hexOf(data);
                if (!slots.containsKey(fid) && !labels.containsKey(fid) && !records.containsKey(fid)
                        && !"00C7".equals(fid) && !"00C2".equals(fid)) {
                    return sw(0x6A82);
                }
                ef = fid;
                return sw(0x9000);
            }
            case 0xB2: {
                byte[][] file = records.get(ef);
                if (file == null || p1 < 1 || p1 > file.length) {
                    return sw(0x6602);
                }
                return ok(file[p1 - 1]);
            }
            case 0x20:
                if (p2 == 0x28) {
                    if (pkiTries == 0) {
                        return sw(0x6620);
                    }
                    pkiVerified = Arrays.equals(data, pkiPin);
                    pkiTries = pkiVerified ? TRIES : pkiTries - 1;
                    return sw(pkiVerified ? 0x9000 : pkiTries == 0 ? 0x6620 : 0x6608);
                }
                if (atmTries == 0) {
                    return sw(0x6620);
                }
                atmVerified = Arrays.equals(data, atmPin);
                atmTries = atmVerified ? TRIES : atmTries - 1;
                return sw(atmVerified ? 0x9000 : atmTries == 0 ? 0x6620 : 0x6608);
            case 0xD2:
                if ("00C7".equals(ef) && pkiVerified && data.length == 16) {
                    System.arraycopy(data, 0, pkiPin, 0, 16);
                    return sw(0x9000);
                } else if ("00C2".equals(ef) && atmVerified && data.length == 8) {
                    System.arraycopy(data, 0, atmPin, 0, 8);
                    return sw(0x9000);
                }
                return sw(0x6610);
            case 0x4C: {
                if (slot == null) {
                    return sw(0x6A82);
                }
                byte[] info = new byte[22];
                int size = slot.cert == null ? 0 : slot.cert.length;
                info[2] = (byte) (size >> 8);
                info[3] = (byte) size;
                info[4] = (byte) (slot.key == null ? 0 : 1);
                System.arraycopy(slot.notBefore, 0, info, 6, 8);
                System.arraycopy(slot.notAfter, 0, info, 14, 8);
                return ok(info);
            }
            case 0x44: {
                if (slot == null) {
                    return sw(0x6A82);
                }
                if (p1 == 0) {
                    if (p2 == 1) {
                        output = slot.cert;
                    } else if (slot.key != null) {
                        RSAPublicKey pub = (RSAPublicKey) slot.key.getPublic();
                        byte[] n = unsigned(pub.getModulus());
                        byte[] e = unsigned(pub.getPublicExponent());
                        ByteArrayOutputStream pk = new ByteArrayOutputStream();
                        pk.write(n.length >> 8);
                        pk.write(n.length);
                        pk.write(n, 0, n.length);
                        pk.write(e.length);
                        pk.write(e, 0, e.length);
                        output = pk.toByteArray();
                    } else {
                        output = null;
                    }
                    outputPos = 0;
                }
                if (output == null) {
                    return sw(0x6602);
                }
                return p2 == 1 ? nextPart(apdu.length == 5 ? apdu[4] & 0xFF : 0) : nextPart(-1);
            }
            case 0x4E: {
                if (slot == null || slot.key == null) {
                    return sw(0x6A82);
                }
                if (!pkiVerified) {
                    return sw(0x6610);
                }
                input.write(data, 0, data.length);
                if (p2 == 1) {
                    return sw(0x9000);
                }
                RSAPrivateKey key = (RSAPrivateKey) slot.key.getPrivate();
                byte[] block = input.toByteArray();
                input.reset();
                int len = (key.getModulus().bitLength() + 7) / 8;
                byte[] result = unsigned(new BigInteger(1, block).modPow(key.getPrivateExponent(), key.getModulus()));
                byte[] out = new byte[len];
                System.arraycopy(result, 0, out, len - result.length, result.length);
                return ok(out);
            }
            case 0x42:
                if (p1 == 0) {
                    String fid = hexOf(Arrays.copyOf(data, 2));
                    slots.put(fid, new Slot());
                    return sw(0x9000);
                }
                if (slot == null) {
                    return sw(0x6A82);
                }
                if (!pkiVerified) {
                    return sw(0x6610);
                }
                slot.key = newKey();
                slot.cert = null;
                return sw(0x9000);
            case 0x46: {
                if (slot == null || slot.key == null) {
                    return sw(0x6602);
                }
                if (!pkiVerified) {
                    return sw(0x6610);
                }
                byte[] all = collect(p1, data);
                if (all == null) {
                    return sw(0x9000);
                }
                slot.notBefore = Arrays.copyOfRange(all, 0, 8);
                slot.notAfter = Arrays.copyOfRange(all, 8, 16);
                int certLen = 4 + ((all[18] & 0xFF) << 8 | (all[19] & 0xFF));
                slot.cert = Arrays.copyOfRange(all, 16, 16 + certLen);
                return sw(0x9000);
            }
            case 0x72: {
                Slot from = slots.get(hexOf(Arrays.copyOfRange(data, 0, 2)));
                String to = hexOf(Arrays.copyOfRange(data, 2, 4));
                if (from == null || !slots.containsKey(to)) {
                    return sw(0x6A82);
                }
                slots.put(to, from);
                slots.put(hexOf(Arrays.copyOfRange(data, 0, 2)), new Slot());
                return sw(0x9000);
            }
            case 0x74: {
                if (labelFile == null) {
                    return sw(0x6A82);
                }
                if (p1 == 0) {
                    ByteArrayOutputStream names = new ByteArrayOutputStream();
                    for (String name : labelFile.keySet()) {
                        byte[] b = hex(name);
                        names.write(b, 0, b.length);
                    }
                    output = names.toByteArray();
                    outputPos = 0;
                }
                return nextPart(-2);
            }
            case 0x7A:
            case 0x7C:
            case 0x7E:
            case 0x80: {
                if (labelFile == null) {
                    return sw(0x6A82);
                }
                if (ins == 0x7E || ins == 0x80) {
                    String name = hexOf(Arrays.copyOf(data, 36));
                    byte[] record = ins == 0x7E ? labelFile.get(name) : labelFile.remove(name);
                    if (record == null) {
                        return sw(0x6602);
                    }
                    if (ins == 0x80) {
                        return sw(0x9000);
                    }
                    if (p1 == 0) {
                        output = record;
                        outputPos = 0;
                    }
                    return nextPart(-1);
                }
                byte[] record = collect(p1, data);
                if (record == null) {
                    return sw(0x9000);
                }
                String name = hexOf(Arrays.copyOf(record, 36));
                if (ins == 0x7A && labelFile.containsKey(name)) {
                    return sw(0x6602);
                }
                labelFile.put(name, record);
                return sw(0x9000);
            }
            case 0xE2: {
                try {
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(tacKey, "HmacSHA256"));
                    return ok(Arrays.copyOf(mac.doFinal(data), 8));
                } catch (Exception e) {
                    return sw(0x6F00);
                }
            }
            default:
                return sw(0x6D00);
        }
    }

    /**
     * The next part of output, after a leading byte: for certificates (le >= 0) the Le of the
     * next part, for label lists (-2) likewise, for keys and labels (-1) 1 while more follows;
     * 0 marks the last part.
     */
    private byte[] nextPart(int le) {
        int size = le > 0 ? le - 1 : PART;
        int end = Math.min(output.length, outputPos + size);
        byte[] part = Arrays.copyOfRange(output, outputPos, end);
        outputPos = end;
        int left = output.length - outputPos;
        byte flag = (byte) (left == 0 ? 0 : le == -1 ? 1 : Math.min(left, PART) + 1);
        byte[] reply = new byte[part.length + 1];
        reply[0] = flag;
        System.arraycopy(part, 0, reply, 1, part.length);
        return ok(reply);
    }

    // One part of a chained write (P1 0 starts it, leading byte 0 ends it): all of it once ended, else null.
    private byte[] collect(int p1, byte[] data) {
        if (p1 == 0) {
            input.reset();
        }
        input.write(data, 1, data.length - 1);
        if (data[0] != 0) {
            return null;
        }
        byte[] all = input.toByteArray();
        input.reset();
        return all;
    }

    private void setAtmPin(String pin) {
        StringBuilder padded = new StringBuilder(pin);
        while (padded.length() < 16) {
            padded.append('F');
        }
        System.arraycopy(hex(padded.toString()), 0, atmPin, 0, 8);
    }

    private static KeyPair newKey() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            return gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setDates(Slot slot, Date from, Date to) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        slot.notBefore = day.format(from).getBytes(StandardCharsets.US_ASCII);
        slot.notAfter = day.format(to).getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] b = value.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static byte[] ok(byte[] data) {
        byte[] reply = Arrays.copyOf(data, data.length + 2);
        reply[data.length] = (byte) 0x90;
        return reply;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String hexOf(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xFF));
        }
        return s.toString();
    }
}
