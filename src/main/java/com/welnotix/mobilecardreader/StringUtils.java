/*
 * String helpers for the reader code: trimming with null handling, Base64 to hex, one-byte hex
 * formatting and parsing, and conversion between hex strings and byte arrays.
 */
package com.welnotix.mobilecardreader;

import android.util.Base64;

public class StringUtils {

    public static String trimToEmpty(String s) {
        if(s!=null)
        {
            s=s.trim();
        }
        else
        {
            s="";
        }
        return s;
    }

    /**
     * Returns null only for null input. A blank string becomes "" rather than null.
     */
    public static String trimToNull(String s) {
        if(s!=null)
        {
            s=s.trim();
        }
        return s;
    }

    public static String base64ToHex(String s) {
        String result;

        // Any exception from decoding, such as bad Base64 input, gives null instead of being
        // thrown.
        try{
            result = getHexString(Base64.decode(s, Base64.DEFAULT));
        }catch (Exception ex)
        {
            result = null;
        }

        return result;
    }

    /**
     * 輔助處理
     *
     * 將輸入的數字參數回傳十六進位的代碼字串。
     *
     * @param value 0~0FFh範圍內的十六進位數字。
     * @return 回傳具有兩個字元的十六進位字串，輸入-1時回傳空字串。
     */
    public static String intToHex(int value) {
        if (value == -1) {
            return "";
        } else {
            // Keeps only the low byte and pads to two digits. For example 0x0A gives "A" and then
            // "0A", and 0x1FF gives "FF".
            String digit = Integer.toHexString(value & 0xFF).toUpperCase();

            if (digit.length() == 2) {
                return digit;
            } else {
                return "0" + digit;
            }
        }
    }

    /**
     * 輔助處理
     * <p>
     * 依照參數字串轉換回傳十進位數字 BYTE。
     *
     * @param value 十六進位字串格式。
     * @return 十進位數字。
     */

    public static Integer parseHex(String value) {

        try {
            // The result is masked to 0..255, so "1FF" gives 255. Non-hex text or null gives null.
            return Integer.parseInt(value, 16) & 0xFF;
        } catch (Exception localException) {

            return null;
        }

    }

    public static byte[] hexToBytes(String value) {
        value = value.replaceAll("\\s", "");   // remove all whitespace
        char[] c = value.toCharArray();
        // Two characters make one byte, so an odd trailing digit is dropped.
        int len = c.length / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // The byte cast keeps only the low 8 bits, so subtracting 256 does not change the
            // result. For example "7F" gives 127-256 = -129, which casts to 127.
            result[i] = (byte) (((Character.digit(c[pos], 16) << 4) | Character.digit(c[pos + 1], 16)) - 256);
        }

        return result;
    }

    /**
     * 將輸入的位元資料轉換成十六進位的字串
     *
     * @param result 待轉換的byte[]
     * @return 回傳一個字串
     */
    public static String getHexString(byte[] result) {
        String hexString = "";
        if (result != null) {
            for (int i = 0; i < result.length; i++) {
                // Adding 256 forces three hex digits, so substring(1) keeps a zero-padded pair:
                // 0x0A gives 266, then "10a", then "0a". The output is lowercase, unlike intToHex,
                // and a null array gives "".
                String str = Integer.toString((result[i] & 0xFF) + 256, 16);
                hexString = hexString + str.substring(1);
            }
        }
        return hexString;
    }

}
