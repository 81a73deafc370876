/*
 * Builds label and key-file records from a fixed-layout byte record, and Pki8010ObjInfos looks
 * them up. The label comes from bytes 0–35. The key-file ID comes from bytes 38–39 for a sign
 * file, or else from bytes 40–41.
 */
package com.welnotix.mobilecardreader;

public class Pki8010ObjInfo {
    private String LabelName = null;
    private String KeyFileID = null;
    private PkiCertObjectInfo pkiInfo = null;
    private boolean isSignFile = false;
    /**
     * Needs at least 42 bytes; bytes 36–37 are skipped.
     */
    public Pki8010ObjInfo(byte[] infos) {
        byte[] temp = new byte[36];
        System.arraycopy(infos, 0, temp, 0, 36);
        this.LabelName = new String(StringUtils.getHexString(temp));
        temp = new byte[2];
        // Both bytes must be nonzero. For example, 0x00 0x05 at offset 38 fails this test and
        // falls through to bytes 40–41.
        if(infos[38] != 0x00 && infos[39] !=0x00){
            isSignFile = true;
            System.arraycopy(infos , 38 , temp , 0, 2);
            this.KeyFileID = new String(StringUtils.getHexString(temp));
        }else if(infos[40] != 0x00 && infos[41] !=0x00){
            isSignFile = false;
            System.arraycopy(infos , 40 , temp , 0, 2);
            this.KeyFileID = new String(StringUtils.getHexString(temp));
        }else
            this.KeyFileID = "";
    }
    public Pki8010ObjInfo(String LabeName){
        isSignFile = true;
        KeyFileID = "";
        this.LabelName = LabeName;
    }
    public void setPkiCertObjectInfo(PkiCertObjectInfo info){
        this.pkiInfo = info;
    }
    public PkiCertObjectInfo getPkiCertObjectInfo(){
        return this.pkiInfo;
    }
    public void setKeyFileID(String keyFileID,boolean isSignfile){
        this.isSignFile = isSignfile;
        this.KeyFileID = keyFileID;
    }

    public String getLabelName() {
        return LabelName;
    }

    public String getKeyFileID() {
        return KeyFileID;
    }

    public boolean getisSignFile(){return isSignFile;}
}
