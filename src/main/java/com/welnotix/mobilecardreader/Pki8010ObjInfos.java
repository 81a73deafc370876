/*
 * Holds Pki8010ObjInfo records in insertion order and looks them up by label or key-file ID.
 */
package com.welnotix.mobilecardreader;

import java.util.ArrayList;
import java.util.List;

public class Pki8010ObjInfos {
    private List<Pki8010ObjInfo> Objs = null;
    public Pki8010ObjInfos(){
        Objs = new ArrayList<Pki8010ObjInfo>();
    }
    public void addObj(Pki8010ObjInfo obj){
        Objs.add(obj);
    }
    /**
     * Linear scan that returns the first match, or null if none matches; a null argument never
     * matches.
     */
    public Pki8010ObjInfo findKeyFile(String label) {
        Pki8010ObjInfo ret = null;
        for (int i = 0; i < Objs.size(); i++) {
            Pki8010ObjInfo obj = Objs.get(i);
            if (obj.getLabelName().equals(label)){
                ret = obj;
                break;
            }
        }
        return ret;
    }
    /**
     * Matches on the key-file ID. Records built without a usable ID hold "", so searching for ""
     * returns the first of them.
     */
    public Pki8010ObjInfo findLbaelName(String keyFileID){
        Pki8010ObjInfo ret = null;
        for (int i = 0; i < Objs.size(); i++) {
            Pki8010ObjInfo obj = Objs.get(i);
            if (obj.getKeyFileID().equals(keyFileID)){
                ret = obj;
                break;
            }
        }
        return ret;
    }
}
