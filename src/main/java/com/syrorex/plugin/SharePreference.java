/*
 * Keeps the list of paired tokens as one string in private shared preferences: records are joined
 * with "&", and each record holds name, address and serial number separated by "/". createInstance
 * must be called first, because every static method reads mSharedPreference and only the
 * constructor sets it. Writes use commit, so each returns after the value is stored.
 */
package com.syrorex.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SharePreference {
	public static final String PREF_FILE = "BluetoothToken";
	protected static volatile SharePreference sInst;
	protected static SharedPreferences mSharedPreference;
	public static final String PREF_KEY_PAIRED_TOKENS = "PREF_KEY_ACCESS_TOKEN";

	protected SharePreference(Context context){
		mSharedPreference = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Only the first call creates the instance; later calls, with any context, leave the stored
	 * preferences unchanged.
	 */
	public static void createInstance(Context context){
		if(null==sInst){
			sInst = new SharePreference(context);
		}
	}

	/**
	 * Appends without checking for duplicates: "A/aa/1" plus "B/bb/2" becomes "A/aa/1&B/bb/2".
	 * saveToken is the method that does the duplicate check.
	 */
	public static void setTokenInfo(String value){
		String tokenInfoStr = getTokenInfo();
		if(TextUtils.isEmpty(tokenInfoStr)){
			mSharedPreference.edit().putString(PREF_KEY_PAIRED_TOKENS, value).commit();
		}else{
			mSharedPreference.edit().putString(PREF_KEY_PAIRED_TOKENS, tokenInfoStr+"&"+value).commit();
		}
	}

	public static String getTokenInfo(){
		return mSharedPreference.getString(PREF_KEY_PAIRED_TOKENS, "");
	}

	//access_token name / mac address /  serial number
	public static String[] getTokenInfoList(String[] addressList){
		// Returns null for an empty store or an empty address list. Otherwise the result has one
		// slot per stored record: a slot stays null when the record's second field is not in
		// addressList, and is set to "name / serial" when it is.
		if(getTokenInfo().isEmpty() || null == addressList || addressList.length <= 0)
			return null;

		String[] scanList = getTokenInfo().split("&");
		String[] showList = new String[scanList.length];

		for(int i=0;i<scanList.length;i++){
			String pairedStr =  scanList[i];
			String[] s  = pairedStr.split("/");
			String accessTokenName = "";
			String permanentToken = "";
			String serialNumber = "";

			if(s.length > 0){
				accessTokenName = s[0].trim();
			}
			if(s.length > 1){
				permanentToken = s[1].trim();
			}
			if(s.length > 2){
				serialNumber = s[2].trim();
			}

			for(String address : addressList){
				if(address.equals(permanentToken)){
					showList[i] = accessTokenName + " / " + serialNumber;
				}
			}
		}
		return showList;
	}

	/**
	 *
	 * @param scanResult Token name / mac address /  serial number
	 */
	public static void saveToken(String scanResult){
		// Records are compared by their trimmed third field only, so a result whose serial number
		// is already stored is dropped even if its name or address differ. When a record is added,
		// the untrimmed scanResult is what gets appended.
		if(scanResult.isEmpty())
			return;

		String[] scanList = scanResult.split("/");

		String accessTokenName = "";
		String permanentToken = "";
		String serialNumber = "";

		boolean isNewToken = true;
		if(scanList.length > 0)
			accessTokenName = scanList[0].trim();
		if(scanList.length > 1)
			permanentToken = scanList[1].trim();
		if(scanList.length > 2)
			serialNumber = scanList[2].trim();

		String[] pairedList = getTokenInfo().split("&");

		for(int i=0;i<pairedList.length;i++){
			String pairedStr =  pairedList[i];
			String[] s  = pairedStr.split("/");
			String name = "";
			String address = "";
			String serialNu = "";

			if(s.length > 0)
				name = s[0].trim();
			if(s.length > 1)
				address = s[1].trim();
			if(s.length > 2)
				serialNu = s[2].trim();

			if(serialNu.equals(serialNumber)){
				isNewToken = false;
				break;
			}
		}

		if(isNewToken)
			SharePreference.setTokenInfo(scanResult);

	}

	/**
	 * Keeps every record whose second field differs from permanentToken, clears the key, then
	 * appends the survivors one by one, so their order is kept and each append commits separately.
	 * For example, deleting "bb" from "A/aa/1&B/bb/2" leaves "A/aa/1".
	 */
	public static void deleteToken(String permanentToken){
		if(getTokenInfo().isEmpty())
			return;
		String[] pairedList = getTokenInfo().split("&");
		List<String> list = new ArrayList<String>();
		for(int i=0;i<pairedList.length;i++){
			String pairedStr =  pairedList[i];
			String[] s  = pairedStr.split("/");

			String accessTokenName = "";
			String address = "";
			String serialNumber = "";

			if(s.length > 0)
				accessTokenName = s[0].trim();
			if(s.length > 1)
				address = s[1].trim();
			if(s.length > 2)
				serialNumber = s[2].trim();

			if(!address.equals(permanentToken))
				list.add(pairedList[i]);
		}

		SharePreference.mSharedPreference.edit().putString(SharePreference.PREF_KEY_PAIRED_TOKENS, "").commit();
		if(list.size() > 0){
			for(String alive : list){
				SharePreference.setTokenInfo(alive);
			}
		}
	}

	//access_token name / mac address /  serial number
	public static String getTokenIdentifier(String serialNumber) {
		// Returns the address of the first record whose serial matches, or "" if serialNumber is
		// empty or nothing matches.
		if(serialNumber.isEmpty())
			return "";
		String permanentToken = "";
		String[] pairedList = getTokenInfo().split("&");
		for(int i=0;i<pairedList.length;i++){
			String pairedStr =  pairedList[i];
			String[] s  = pairedStr.split("/");
			String accessTokenName = "";
			String address = "";
			String serialNu = "";

			if(s.length > 0)
				accessTokenName = s[0].trim();
			if(s.length > 1)
				address = s[1].trim();
			if(s.length > 2)
				serialNu = s[2].trim();

			if(serialNu.equals(serialNumber)) {
				permanentToken = address;
				break;
			}
		}
		return permanentToken;
	}

}
