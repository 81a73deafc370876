/*
 * Builds RSA signature input in the PKCS#1 v1.5 block-type-1 form. The data is hashed with SHA-1
 * or SHA-256 through MessageDigest, and the matching DigestInfo prefix and the digest are laid at
 * the end of a key-sized block of 0xFF padding. getPKCS1ToSign hashes the data first, while
 * getPKCS1ToSignbySHA takes a digest already computed. Both return null for key sizes other than
 * 1024 or 2048 bits and for hash selectors other than SHA_1 or SHA_256. A helper also formats a
 * response APDU's status words as hex through StringUtils.
 */
package com.welnotix.mobilecardreader;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class PkiUtils {

    /**
     * Selector values for the hashCode parameters. Only these two constants are accepted by the
     * hashing and padding methods.
     */
    public static final int SHA_1 = 1;
    public static final int SHA_256 = 256;

    /**
     * DER prefixes written just before the digest. Their byte counts, 15 for SHA-1 and 19 for
     * SHA-256, decide where they sit in the padded block.
     */
    public static final byte[] OBJ_SIGN_SHA1 = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};

    public static final byte[] OBJ_SIGN_SHA256 = {0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

    public static final byte[] OBJ_SIGN_SHA512 = {0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40};

    public static final byte[] OBJ_RSAENCRYPTION = {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01};

    public static final byte[] OBJ_RSAwithSHA1 = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x05, 0x05, 0x00};

    public static final byte[] OBJ_RSAwithSHA256 = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B, 0x05, 0x00};

    public static final byte[] OBJ_RSAwithSHA512 = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0D, 0x05, 0x00};


    /**
     * 建構 ISO 7816-4 SW 回應狀態代碼助手方法
     *
     * @param r FCI檔案屬性 APDU原始資料
     * @return SW1+SW2 十六進位字串, 無資料時回傳null
     */
    public static String getSW(ResponseAPDU r) {

        // A status of 00 00 is treated the same as a null APDU and gives null.
        if (r == null || (r.getSW1() == 0x00 && r.getSW2() == 0x00)) {
            return null;
        }

        // Each status byte becomes two uppercase hex digits, so SW1 0x90 and SW2 0x00 give "9000".
        return StringUtils.intToHex(r.getSW1()) + StringUtils.intToHex(r.getSW2());

    }

    /**
     * 對資料進行雜湊並組成 PKCS#1 簽章用的填充區塊
     *
     * @param data    待運算的資料(不含填充位元)
     * @param bitSize 金鑰長度(1024/2048)
     * @param hashCode 雜湊方法(SHA_1/SHA_256)
     * @return 填充後的區塊, 參數不支援時回傳null
     */

    public static byte[] getPKCS1ToSign(byte[] data, int bitSize, int hashCode) throws NoSuchAlgorithmException {


        int s_keySize = 0;

        // Maps the key size in bits to the block length in bytes: 1024 gives 128 and 2048 gives
        // 256.
        switch (bitSize) {
            case 1024:
                s_keySize = 128;
                break;
            case 2048:
                s_keySize = 256;
                break;
            default:
                return null;
        }


        byte[] s_md = null;
        byte[] s_objSign = null;

        switch (hashCode) {
            case SHA_1:
                s_md = getSHA1Hash(data);
                s_objSign = OBJ_SIGN_SHA1;
                break;

            case SHA_256:
                s_md = getSHA256Hash(data);
                s_objSign = OBJ_SIGN_SHA256;
                break;

            default:
                return null;

        }

        if (s_objSign == null || s_md == null)
            return null;

        // The whole block starts as 0xFF padding, and the fixed bytes are written over it
        // afterwards.
        byte[] s_topFix = new byte[s_keySize]; // 填充位元補0xFF
        Arrays.fill(s_topFix, (byte) 0xFF);
        // Leading 00 01 header of the padded block.
        s_topFix[0] = 0x00;
        s_topFix[1] = 0x01;
        // The 00 separator sits right before the prefix and digest. For 2048-bit SHA-256 it lands
        // at 256-19-32-1 = 204, so bytes 2..203 stay 0xFF, the prefix fills 205..223 and the
        // digest fills 224..255. For 1024-bit SHA-1 the separator is at 92, the prefix at 93..107
        // and the digest at 108..127.
        s_topFix[s_keySize - s_objSign.length - s_md.length - 1] = 0x00;

        // 將 DigestInfo Object Sign 放入填充語句中
        System.arraycopy(s_objSign, 0, s_topFix, s_keySize - s_objSign.length - s_md.length, s_objSign.length);

        // 將 DigestInfo Message Digest 放入填充語句中
        System.arraycopy(s_md, 0, s_topFix, s_keySize - s_md.length, s_md.length);

        return s_topFix;
    }

    /**
     * 進行 SHA運算取得雜湊資訊
     *
     * @param data     待運算的資料(不含填充位元)
     * @param hashCode 雜湊方法(SHA_1/SHA_256)
     * @return 雜湊值, 雜湊方法不支援時回傳null
     */
    public static byte[] getShaHash(byte[] data, int hashCode) throws NoSuchAlgorithmException {
        // Dispatches to the byte-array SHA-1 or SHA-256 helper. Any other selector returns null.
        byte[] s_md;

        switch (hashCode) {
            case SHA_1:
                s_md = getSHA1Hash(data);
                break;

            case SHA_256:
                s_md = getSHA256Hash(data);
                break;

            default:
                return null;

        }

        return s_md;
    }

    /**
     * 取得SHA256雜湊值
     *
     * @param s 待計算的原始字串 (UTF-8編碼)
     * @return 十六進位雜湊字串
     */
    public static String getSHA256Hash(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        // Text is encoded as UTF-8 before hashing, and the digest comes back as lowercase hex from
        // getHexString.
        String result;

        // UTF-8
        result = StringUtils.getHexString(PkiUtils.getSHA256Hash(s.getBytes("UTF-8")));

        return result;
    }

    /**
     * 取得SHA256雜湊值
     *
     * @param b 待計算的原始輸入值
     * @return 雜湊值
     */
    public static byte[] getSHA256Hash(byte[] b) throws NoSuchAlgorithmException {
        // A new MessageDigest is created on each call, so no digest state carries over between
        // calls or threads.
        MessageDigest s_md = MessageDigest.getInstance("SHA-256");
        s_md.update(b);
        return s_md.digest();
    }

    /**
     * 取得SHA1雜湊值
     *
     * @param s 待計算的原始字串 (UTF-8編碼)
     * @return 十六進位雜湊字串
     */
    public static String getSHA1Hash(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        // Same UTF-8 and lowercase-hex handling as the SHA-256 string form, using SHA-1.
        String result;

        // UTF-8
        result = StringUtils.getHexString(PkiUtils.getSHA1Hash(s.getBytes("UTF-8")));

        return result;
    }

    /**
     * 取得SHA1雜湊值
     *
     * @param b 待計算的原始輸入值
     * @return 雜湊值
     */
    public static byte[] getSHA1Hash(byte[] b) throws NoSuchAlgorithmException {
        MessageDigest s_md = MessageDigest.getInstance("SHA-1");
        s_md.update(b);
        return s_md.digest();
    }

    /**
     * 以已計算的雜湊值組成 PKCS#1 簽章用的填充區塊
     *
     * @param data     已計算的雜湊值
     * @param bitSize  金鑰長度(1024/2048)
     * @param hashCode 雜湊方法(SHA_1/SHA_256)
     * @return 填充後的區塊, 參數不支援時回傳null
     */

    public static byte[] getPKCS1ToSignbySHA(byte[] data, int bitSize, int hashCode) throws NoSuchAlgorithmException {

        int s_keySize = 0;

        // 控卡支援1024/2048 RSA長度
        switch (bitSize) {
            case 1024:
                s_keySize = 128;
                break;
            case 2048:
                s_keySize = 256;
                break;
            default:
                return null;
        }


        byte[] s_objSign = null;

        switch (hashCode) {
            case SHA_1:
                s_objSign = OBJ_SIGN_SHA1;
                break;

            case SHA_256:
                s_objSign = OBJ_SIGN_SHA256;
                break;

            default:
                return null;

        }
        // The given bytes are used as the digest unchanged, and a null value returns null. Their
        // length positions the separator and the prefix, so the caller must pass a digest of the
        // same algorithm as hashCode.
        byte[] s_md = data;

        if (s_objSign == null || s_md == null)
            return null;

        byte[] s_topFix = new byte[s_keySize]; // 填充位元補0xFF
        Arrays.fill(s_topFix, (byte) 0xFF);
        s_topFix[0] = 0x00;
        s_topFix[1] = 0x01;
        // Same layout as getPKCS1ToSign. With a 32-byte SHA-256 digest on a 1024-bit key the
        // separator goes at 128-19-32-1 = 76.
        s_topFix[s_keySize - s_objSign.length - s_md.length - 1] = 0x00;

        // 將 DigestInfo Object Sign 放入填充語句中
        System.arraycopy(s_objSign, 0, s_topFix, s_keySize - s_objSign.length - s_md.length, s_objSign.length);

        // 將 DigestInfo Message Digest 放入填充語句中
        System.arraycopy(s_md, 0, s_topFix, s_keySize - s_md.length, s_md.length);

        return s_topFix;
    }


}
