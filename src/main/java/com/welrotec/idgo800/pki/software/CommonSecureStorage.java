package com.welrotec.idgo800.pki.software;

import android.content.Context;

import com.welrotec.idgo800.internal.util.HexCodec;
import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;
import com.welrotec.securestorage.sdk.PropertyStorage;
import com.welrotec.securestorage.sdk.SecurePropertyStorageStrength;
import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.SecureStorageFactory;
import com.welrotec.securestorage.sdk.SecureStorageManager;

import java.util.ArrayList;

/**********************************************************************
 *Class created for handling different Secure Storage operations.
 **********************************************************************/
public final class CommonSecureStorage
{
	/**
	 * Holder idiom: INSTANCE is built on first use of this class, and the JVM initialises a class
	 * only once, so a single instance exists.
	 */
	static class SingletonHelper
	{
		private static final CommonSecureStorage INSTANCE = new CommonSecureStorage();

		private SingletonHelper()
		{
		}
	}

	/***********************************************************************
	 * Method to return the instance of CommonSecureStorage Class.
	 * @return CommonSecureStorage instance.
	 **********************************************************************/
	public static CommonSecureStorage getCommonSecureStorageInstance()
	{
		return SingletonHelper.INSTANCE;
	}

	private CommonSecureStorage()
	{
	}

	/***********************************************************************
	 * Method to check if the byte array holds only zero bytes
	 * @param byteArray
	 * @return Boolean value indicating if the byte array is empty.
	 **********************************************************************/
	public final boolean isEmpty(byte[] byteArray)
	{
		// null counts as not empty, while a zero-length array counts as empty.
		boolean isEmpty = false;
		if (byteArray == null)
		{
			isEmpty = false;
		} else
		{
			isEmpty = true;
			for (int i = 0; i < byteArray.length; i++)
			{
				if (byteArray[i] != 0)
				{
					isEmpty = false;
					break;
				}
			}
		}
		return isEmpty;
	}

	/***********************************************************************
	 * This method initializes the SecureStorage instance by calling SecureStorageManager
	 * and then creates and return the object of PropertyStorage calling SecureStorageFactory
	 * with the corresponding strength and storage name
	 * @param context
	 * @param strength
	 * @param storageName
	 * @return Object of PropertyStorage
	 * @throws SecureStorageException
	 **********************************************************************/
	public final PropertyStorage initStorage(Context context, SecurePropertyStorageStrength strength,String storageName)throws SecureStorageException
	{
		// initialize runs on every call, before the storage is looked up by strength and name.
		SecureStorageManager.initialize(context);
		return SecureStorageFactory.getPropertyStorage(strength, storageName);
	}


	/***********************************************************************
	 * This method would open the PropertyStorage only if it is not open.
	 * If opening fails, the storage is reset and opened again.
	 * @param propertyStorage
	 * @param key
	 * @param keyProtectionLevel
	 * @return Always TRUE
	 * @throws SecureStorageException
	 **********************************************************************/
	public final boolean openStorage(PropertyStorage propertyStorage, byte[] key,KeyProtectionLevel keyProtectionLevel)throws SecureStorageException
	{
		try
		{
			// A null or already open storage is not reopened, so key and level are ignored in that
			// case.
			if (propertyStorage != null && !propertyStorage.isOpen())
			{
				CryptoSettings cryptoSettings = CryptoSettings.createBuilder(key).withKeyProtectionLevel(keyProtectionLevel).build();
				propertyStorage.open(cryptoSettings);
			}
			return true;
		} catch (SecureStorageException e)
		{
			// Any open failure falls back to a reset and reopen with the same key and level. Since
			// true is always returned, only an exception from that path reaches the caller.
			resetStorage(key,propertyStorage,keyProtectionLevel);
			return true;
		}
	}

	/***********************************************************************
	 * This method would open the PropertyStorage with the old key and call
	 * the password change method of PropertyStorage
	 * @param propertyStorage
	 * @param oldKey
	 * @param newKey
	 * @throws SecureStorageException
	 **********************************************************************/
	public final void changeStoragePassword(PropertyStorage propertyStorage,byte[] oldKey, byte[] newKey)throws SecureStorageException
	{
		// The level is fixed at HIGH here whatever openStorage used, and open is called without
		// checking isOpen.
		CryptoSettings cryptoSettings = CryptoSettings.createBuilder(oldKey).withKeyProtectionLevel(KeyProtectionLevel.HIGH).build();
		propertyStorage.open(cryptoSettings);
		propertyStorage.changePassword(oldKey, newKey);
	}

	/***********************************************************************
	 * Method to store the data.
	 * When the byte[] is null, "##NULL##" is stored
	 * When the byte[] holds only zero bytes, "##EMPTY##" followed by its length is stored
	 * @param key
	 * @param data
	 * @param propertyStorage
	 * @throws SecureStorageException
	 **********************************************************************/
	public final void storeData(String key, byte[] data, PropertyStorage propertyStorage)throws SecureStorageException
	{
		if(data == null)
		{
			propertyStorage.store(key.getBytes(),"##NULL##".getBytes());
		}
		else
		{
			if(isEmpty(data))
			{
				// Example: 16 zero bytes are stored as the text "##EMPTY##16", and a zero-length
				// array as "##EMPTY##0".
				byte[] value = ("##EMPTY##"+data.length).getBytes();
				propertyStorage.store(key.getBytes(),value);
			}
			else
			{
				propertyStorage.store(key.getBytes(),data);
			}
		}
	}

	/***********************************************************************
	 * Method to read the data.
	 * When ##NULL## is read, null byte[] is returned
	 * When ##EMPTY## is read, certain size byte[] is returned.
	 * @param key
	 * @param propertyStorage
	 * @return Byte[] of data
	 * @throws SecureStorageException
	 **********************************************************************/
	public final byte[] readData(String key, PropertyStorage propertyStorage) throws SecureStorageException
	{
		byte[] value = null;
		byte[] tmp = propertyStorage.read(key.getBytes());
			if (HexCodec.toAsciiString(tmp).equals("##NULL##"))
			{
				value = null;
			}
			else
			if(HexCodec.toAsciiString(tmp).startsWith("##EMPTY##"))
			{
				// "##EMPTY##" is 9 characters, so the rest is the length: "##EMPTY##16" gives a
				// new byte[16] of zeros.
				int size = Integer.valueOf(HexCodec.toAsciiString(tmp).substring(9));
				value = new byte[size];
			}
			else
			{
				value = tmp;
			}
		return value;
	}

	/***********************************************************************
	 * Method to get all the item names stored in property storage
	 * @param propertyStorage
	 * @return String array of item names
	 * @throws SecureStorageException
	 **********************************************************************/
	public final String[] getAllItems(PropertyStorage propertyStorage) throws SecureStorageException
	{
		String[] pins = null;
		ArrayList<byte[]> dt = propertyStorage.readAllItemIdentifiers();
		if (dt != null && dt.size() > 0)
		{
			pins = new String[dt.size()];
			for (int i = 0; i < dt.size(); i++)
				pins[i] = HexCodec.toAsciiString(dt.get(i));
		}
		// Returns null, not an empty array, when the storage holds no items.
		return pins;
	}

	/***********************************************************************
	 * Method to get the names of the stored items, leaving out
	 * the items whose names start with "###"
	 * @param propertyStorage
	 * @return String array of the remaining item names
	 * @throws SecureStorageException
	 **********************************************************************/
	public final String[] GetDataList(PropertyStorage propertyStorage) throws SecureStorageException
	{
		String[] dataList= null;
		String[] tmp = getAllItems(propertyStorage);
		if (tmp == null)
		{
			tmp = new String[0];
		}
		int size = 0;
		// Two passes: the first counts so dataList is sized exactly, the second copies in order.
		// Example: {"a", "###b", "c"} gives {"a", "c"}.
		for (int i = 0; i < tmp.length; i++)
		{
			if (!tmp[i].startsWith("###"))
			{
				size++;
			}
		}
		dataList = new String[size];
		int offset = 0;
		for (int i = 0; i < tmp.length; i++)
		{
			if (!tmp[i].startsWith("###"))
			{
				dataList[offset] = tmp[i];
				offset++;
			}
		}
		return dataList;
	}

	/***********************************************************************
	 * Method to reset the storage by passing password of Storage, PropertyStorage Instance
	 * and KeyProtectionLevel
	 * @param key
	 * @param propertyStorage
	 * @param keyProtectionLevel
	 * @throws SecureStorageException
	 **********************************************************************/
	public final void resetStorage(byte[] key,PropertyStorage propertyStorage,KeyProtectionLevel keyProtectionLevel) throws SecureStorageException
	{
		CryptoSettings cryptoSettings = CryptoSettings.createBuilder(key).withKeyProtectionLevel(keyProtectionLevel).build();
		// The reset comes first, then the storage is opened with the given key and level.
		propertyStorage.reset();
		propertyStorage.open(cryptoSettings);
	}
}
