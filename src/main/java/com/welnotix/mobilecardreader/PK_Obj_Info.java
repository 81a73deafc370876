/*
 * Parses a card-returned public-key blob into a modulus, an exponent and a MAC, with a layout
 * chosen by the card type. Types 2 and 6 share the same length-prefixed layout, but only type 2
 * copies the MAC. Any other type leaves all three arrays null.
 */
package com.welnotix.mobilecardreader;

import android.util.Base64;

public class PK_Obj_Info {
    private int cardType = 0;
    private byte[] PK_N;
    private byte[] PK_E;
    private byte[] MAC;

    public PK_Obj_Info(byte[] PKN_data , int type) {
        int nlen;
        // Signed byte, so exponent lengths above 127 become negative and new byte[elen] throws
        // NegativeArraySizeException.
        byte  elen;
        int current;
        cardType = type;
        switch (type) {
            case 2: {
                // 2-byte big-endian modulus length, modulus, 1-byte exponent length, exponent, 8-byte MAC
                nlen = (PKN_data[0] & 0xFF) * 256 + (PKN_data[1] & 0xFF);
                current = 2;
                PK_N = new byte[nlen];
                System.arraycopy(PKN_data, current, PK_N, 0, nlen);
                current += nlen;

                elen = PKN_data[current];
                current += 1;
                PK_E = new byte[elen];
                System.arraycopy(PKN_data, current, PK_E, 0, elen);
                current += elen;

                MAC = new byte[8];
                System.arraycopy(PKN_data, current, MAC, 0, 8);
                break;
            }
            // The layout matches type 2, but the MAC is not read, so MAC stays eight zero bytes.
            case 6: {
                nlen = (PKN_data[0] & 0xFF) * 256 + (PKN_data[1] & 0xFF);
                current = 2;
                PK_N = new byte[nlen];
                System.arraycopy(PKN_data, current, PK_N, 0, nlen);
                current += nlen;

                elen = PKN_data[current];
                current += 1;
                PK_E = new byte[elen];
                System.arraycopy(PKN_data, current, PK_E, 0, elen);

                MAC = new byte[8];
                break;
            }

        }


    }
    public int getCardType(){return this.cardType;}
    public byte[] getMAC(){
        return MAC;
    }
    public String getBase64MAC(){
        // Base64.DEFAULT appends a trailing newline, and adds line breaks every 76 characters.
        return Base64.encodeToString(this.MAC,Base64.DEFAULT);
    }
    public byte[] getPK_E(){
        return PK_E;
    }
    public byte[] getPK_N(){ return PK_N;}

}
