/*
 * Parses a card's PKI certificate record from a raw response byte array into typed fields,
 * choosing the byte layout by a version number. Version 2 carries an 11-byte header with nine
 * values; versions 1 and 6 carry a 5-byte header with three values, and the rest are filled with
 * fixed defaults. Optional trailing bytes hold the validity dates, which are kept raw and turned
 * into Date only when getNotBefore or getNotAfter is called. isLoaded tells callers whether a
 * supported layout was parsed, and equals and hashCode compare every parsed field except isLoaded.
 */
package com.welnotix.mobilecardreader;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class PkiCertObjectInfo {

    // 3item
    private byte[] preparedSpace;                   // 控卡原規劃, 可能是 type + size
    /**
     * Two raw bytes copied from the record and never combined into a number.
     */
    private byte[] certSize;                        // 憑證 byte
    private int rsaKeyStatus;                     // RSA Key status, 控卡無意義
    /**
     * Raw date bytes, where each byte's two hex digits are read as two decimal date digits. Both
     * stay null when the response has no date section.
     */
    private byte[] notBefore, notAfter;             // 只存控卡原始資訊

    // 9item
    private int rsaType;
    private int keyPairIndex;
    private int tremAuthIndex;
    private int cardAuthKey;
    private int rsaLength;
    private int groupCode;

    /**
     * Set true only at the end of the version 2 branch or the version 1/6 branch. A null input, a
     * too-short input or an unknown version leaves it false, with every field at zero or null.
     */
    public boolean isLoaded = false;                //是否有正常解析物件

    /**
     * 依照控卡資訊建構 PKI憑證資訊物件
     *
     * @param response 控卡資料
     * @param version  控卡版本
     */
    public PkiCertObjectInfo(byte[] response, int version) {
        if (response == null) {
            return;
        }

        // The version alone picks the layout. Any value other than 1, 2 or 6 is rejected.
        switch (version) {
            case 2:
                // 9item
                // 控卡資料11 bytes, 日期各14 bytes
                if (response.length < 11) {
                    return;
                }

                // 轉換型態
                rsaType = response[0];
                keyPairIndex = response[1];
                tremAuthIndex = response[2];
                cardAuthKey = response[3];
                rsaLength = response[4];
                preparedSpace = Arrays.copyOfRange(response, 5, 7);
                groupCode = response[7];
                certSize = Arrays.copyOfRange(response, 8, 10);
                rsaKeyStatus = response[10];

                // Dates are read only when more than 11 bytes arrived. copyOfRange pads with zeros
                // past the end, so a 20-byte response gives a notAfter made entirely of zeros.
                if (response.length > 11) {
                    // 日期資訊
                    notBefore = Arrays.copyOfRange(response, 11, 25);
                    notAfter = Arrays.copyOfRange(response, 25, 39);
                }

                isLoaded = true;
                return;


            case 1:
            case 6:
                // 3item
                // 控卡資料5 bytes, 日期各8 bytes
                if (response.length < 6) {
                    return;
                }

                // 轉換型態
                preparedSpace = Arrays.copyOfRange(response, 0, 2);
                certSize = Arrays.copyOfRange(response, 2, 4);
                rsaKeyStatus = response[4];

                if (response.length > 6) {
                    // 日期資訊
                    notBefore = Arrays.copyOfRange(response, 6, 14);
                    notAfter = Arrays.copyOfRange(response, 14, 22);
                }

                // 補齊預設值
                rsaType = 0x00;
                keyPairIndex = 0x00;
                tremAuthIndex = 0x00;
                cardAuthKey = 0x00;
                // This layout has no length byte, so it stores the value that getRsaLength maps to
                // 2048. The other defaults are zero.
                rsaLength = (byte) 0x80;
                groupCode = 0x00;

                isLoaded = true;
                return;

            default:
                isLoaded = false;
                return;

        }
    }

    /**
     * RSA 資訊位元
     */
    public int getRsaType() {
        return rsaType;
    }

    /**
     * RSA 長度, 以bit為單位(1024/2048)
     *
     * @return 0=未定義, 1024, 2048
     */
    public int getRsaLength() {

        int result = 0;

        // 控卡原始值 0x80=2048, 0x00=1024
        if (rsaLength == (byte) 0x80) {
            result = 2048;
        } else if (rsaLength == 0x00) {
            result = 1024;
        }

        return result;
    }

    /**
     * 憑證位元
     */
    public byte[] getCertSize() {
        return certSize;
    }

    /**
     * EE_VALID, EE_EXPIRE, EE_REVOKE, EE_ON_HOLD, EE_SUSPEND
     */
    public int getRsaKeyStatus() {
        return rsaKeyStatus;
    }

    /**
     * 憑證指定生效時間
     */
    @SuppressLint("SimpleDateFormat")
    public Date getNotBefore() {
        Date result;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // The hex text of the bytes is parsed as the date digits. A null field becomes an
            // empty string, which fails to parse, so the method returns null.
            result = sdf.parse(StringUtils.getHexString(notBefore));
        } catch (ParseException ex) {
            result = null;
        }

        return result;
    }

    /**
     * 憑證指定失效時間
     */
    @SuppressLint("SimpleDateFormat")
    public Date getNotAfter() {
        Date result;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // Decoded the same way as notBefore, with null returned for absent or unparsable
            // bytes.
            result = sdf.parse(StringUtils.getHexString(notAfter));
        } catch (ParseException ex) {
            result = null;
        }

        return result;
    }


    //========== Internal Use ==========

    /**
     * RSA Key 索引
     */

    int getKeyPairIndex() {
        return keyPairIndex;
    }


    int getTremAuthIndex() {
        return tremAuthIndex;
    }

    /**
     * 卡控金鑰使用規則
     */
    int getCardAuthKey() {
        return cardAuthKey;
    }


    byte[] getPreparedSpace() {
        return preparedSpace;
    }

    /**
     * 金鑰群組碼
     */
    int getGroupCode() {
        return groupCode;
    }


    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without touching any field.
        boolean result = obj instanceof PkiCertObjectInfo;

        if (result) {

            PkiCertObjectInfo obj2 = (PkiCertObjectInfo) obj;
            result = rsaType == obj2.rsaType &&
                    keyPairIndex == obj2.keyPairIndex &&
                    tremAuthIndex == obj2.tremAuthIndex &&
                    cardAuthKey == obj2.cardAuthKey &&
                    rsaLength == obj2.rsaLength &&
                    Arrays.equals(preparedSpace, obj2.preparedSpace) &&
                    groupCode == obj2.groupCode &&
                    Arrays.equals(certSize, obj2.certSize) &&
                    rsaKeyStatus == obj2.rsaKeyStatus &&
                    Arrays.equals(notBefore, obj2.notBefore) &&
                    Arrays.equals(notAfter, obj2.notAfter);
        }

        return result;
    }

    /**
     * Sums the same fields that equals compares, so equal objects always give equal hash codes.
     */
    @Override
    public int hashCode() {

        // 計算欄位的 hashCode
        int result = rsaType
                + keyPairIndex
                + tremAuthIndex
                + cardAuthKey
                + rsaLength
                + Arrays.hashCode(preparedSpace)
                + groupCode
                + Arrays.hashCode(certSize)
                + rsaKeyStatus
                + Arrays.hashCode(notBefore)
                + Arrays.hashCode(notAfter);

        return result;
    }


}
