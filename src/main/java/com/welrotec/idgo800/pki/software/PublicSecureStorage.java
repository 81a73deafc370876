package com.welrotec.idgo800.pki.software;

import android.content.Context;

import com.welrotec.idgo800.internal.util.Digest;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;
import com.welrotec.securestorage.sdk.PropertyStorage;
import com.welrotec.securestorage.sdk.SecurePropertyStorageStrength;
import com.welrotec.securestorage.sdk.SecureStorageException;

/**
 * Provide access to the devices secure storage using the Secure Storage SDK.
 */
public class PublicSecureStorage {

	private final static String LOG_TAG = "IDGo800_SoftwarePKI_PubSS";

	// modify here to configure secure storage settings
	private static SecurePropertyStorageStrength storageStrength = SecurePropertyStorageStrength.CONFIDENTIAL;

	private static String storageName = "IDGo800_SW_PKI_PUBLIC";
	private static byte[] storageKeyDigest = Digest.digest("MD5", storageName.getBytes());

	// properties storage
	private static PropertyStorage storage = null;
	
	// helper to access secure storage
	private CommonSecureStorage commonStorage;
	
	/**
	 * Return an instance of the PublicSecureStorage class.
	 * 
	 * @return the PublicSecureStorage instance
	 */
	public static PublicSecureStorage getPublicSecureStorageInstance() {
		return SingletonHelper.INSTANCE;
	}

	/**
	 * In order to have lazy holder instantiation
	 */
	private static class SingletonHelper {
		private static final PublicSecureStorage INSTANCE = new PublicSecureStorage();
	}
	
	/**
	 * Default constructor.
	 */
	private PublicSecureStorage() {
		commonStorage = CommonSecureStorage.getCommonSecureStorageInstance();
	}
	
	/**
	 * Initialize the secure storage.
	 * 
	 * @param context 
	 * 			the android context used to initialize the secure storage
	 */
	private void initStorage(Context context) {

		try {
			// Initialize the storage
			PublicSecureStorage.storage = commonStorage.initStorage(context, PublicSecureStorage.storageStrength, PublicSecureStorage.storageName);
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e(LOG_TAG, e.toString());
		}
	}
	
	/**
	 * Open the secure storage.
	 */
	private void openStorage() {
		try {
			commonStorage.openStorage(PublicSecureStorage.storage, PublicSecureStorage.storageKeyDigest, KeyProtectionLevel.MEDIUM);
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e(LOG_TAG, e.toString());
		}		
	}
		
	/**
	 * Open a secure storage.
	 * 
	 * @param context
	 * 			the android Context used to open the secure storage
	 */
	public static void Open(Context context) {
		// Initialize and open a secure storage
		PublicSecureStorage.getPublicSecureStorageInstance().initStorage(context);
		PublicSecureStorage.getPublicSecureStorageInstance().openStorage();
	}
	
	/**
	 * Close the secure file.
	 */
	public static void Close() {
		
		PublicSecureStorage.getPublicSecureStorageInstance();
		try {
			if (PublicSecureStorage.storage != null && PublicSecureStorage.storage.isOpen()) {
				PublicSecureStorage.storage.close();
			}
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e(LOG_TAG, e.toString());
		}		
	}
	
	/**
	 * Clear the secure storage on the device.
	 * 
	 * @param context 
	 * 			the android Context used to clear the secure storage
	 */
	public static void Clear(Context context) {
		// Initialize the storage to reset it
		PublicSecureStorage.getPublicSecureStorageInstance().initStorage(context);
		PublicSecureStorage pSS = PublicSecureStorage.getPublicSecureStorageInstance();
		
		try {	
			if (PublicSecureStorage.storage != null) {
				pSS.commonStorage.resetStorage(PublicSecureStorage.storageKeyDigest, PublicSecureStorage.storage, KeyProtectionLevel.MEDIUM);
			}
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e(LOG_TAG,e.toString());
		}	
	}

	/**
	 * Read the full list of data stored in the secure storage.
	 * 
	 * @return an array of strings containing the ids of the data
	 */
	public static String[] GetDataList() {
		PublicSecureStorage pSS = PublicSecureStorage.getPublicSecureStorageInstance();
		try {
			return pSS.commonStorage.GetDataList(PublicSecureStorage.storage);
		} catch(Exception ex) {
			CardModuleSoftPKI.mLog.e(LOG_TAG, ex.toString());
			return null;
		}
	}

	/**
	 * Read the data associated with the specified id.
	 * 
	 * @param id 
	 * 			the id associated with the data
	 * 
	 * @return the data read from the secure storage
	 */
	public static byte[] GetData(String id) {
		byte[] result = null;
		PublicSecureStorage pSS = PublicSecureStorage.getPublicSecureStorageInstance();
		try {
			pSS.openStorage();
			result = pSS.commonStorage.readData(id, PublicSecureStorage.storage);
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e(LOG_TAG, e.toString());
		}
		return result;
	}

	/**
	 * Store the specified data in the secure storage and associate it with the specified id.
	 * 
	 * @param id
	 * 			the id to associate with the data
	 * @param data
	 * 			the data to store
	 */
	public static void SetData(String id, byte[] data) {
		PublicSecureStorage pSS = PublicSecureStorage.getPublicSecureStorageInstance();
		try {
			pSS.openStorage();
			pSS.commonStorage.storeData(id, data, PublicSecureStorage.storage);
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e(LOG_TAG, e.toString());
		}
	}

	/**
	 * Delete the data associated with the specified id in the secure storage.
	 * 
	 * @param id
	 * 			the id associated with the data
	 */
	public static void DeleteData(String id) {

		try {
			PublicSecureStorage pSS = PublicSecureStorage.getPublicSecureStorageInstance();	
			try {
				pSS.openStorage();
				PublicSecureStorage.storage.clearItem(id.getBytes());
			} catch (SecureStorageException e) {
				CardModuleSoftPKI.mLog.e(LOG_TAG, e.toString());
			}	
		} catch(Exception ex) {
			CardModuleSoftPKI.mLog.e(LOG_TAG, ex.toString());
		}
	}

}
