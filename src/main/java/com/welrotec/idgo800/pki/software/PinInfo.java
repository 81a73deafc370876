package com.welrotec.idgo800.pki.software;

import com.welrotec.idgo800.internal.SystemUtils;
import com.welrotec.idgo800.internal.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class that store a PIN properties
 * 
 */
public class PinInfo
{
	/** Type of PIN */
	public byte _type;
	/** Purpose of PIN */
	public byte _purpose;
	/** Update permission of PIN */
	public byte _updatePermission;
	/** Cache policy type of PIN */
	public byte _cachePolicyType;
	/** Cache policy info of PIN */
	public int _cachePolicyInfo;
	/** Flags of PIN */
	public int _flags;

	/**
	 * This index also forms the storage key, "_pi_" followed by its decimal value; for example,
	 * index 3 gives "_pi_3".
	 */
	private byte pinIndex = 0;

	/**
	 * Loads PIN info from storage; if loading fails only the index is set
	 * @param index index of PIN
	 */
	public PinInfo(byte index)
	{
		loadFromStorage(index);
	}

	/**
	 * Creates a new PIN info object with specified values
	 * @param index PIN index
	 * @param type PIN type
	 * @param purpose PIN purpose
	 * @param updatePermission PIN update permission
	 * @param cachePolicyType cache policy type
	 * @param cachePolicyInfo cache policy info
	 * @param flags PIN flags
	 */
	public PinInfo(byte index, byte type, byte purpose, byte updatePermission, byte cachePolicyType, int cachePolicyInfo, int flags)
	{
		pinIndex = index;
		_type = type;
		_purpose = purpose;
		_updatePermission = updatePermission;
		_cachePolicyType = cachePolicyType;
		_cachePolicyInfo = cachePolicyInfo;
		_flags = flags;
		// Values passed to this constructor are written to storage immediately.
		saveToStorage();
	}

	// ---------------------------------------- Private methods ----------------------------------------

	/**
	 * Saves PIN info in simulator container
	 */
	private void saveToStorage()
	{
		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// Each field is written as id, length, value. Ids 1 to 5 carry one byte and ids 6 and
			// 7 carry four, and 0xFF ends the record.
			stream.write(0x01);
			stream.write(0x01);
			stream.write(pinIndex);

			stream.write(0x02);
			stream.write(0x01);
			stream.write(_type);

			stream.write(0x03);
			stream.write(0x01);
			stream.write(_purpose);

			stream.write(0x04);
			stream.write(0x01);
			stream.write(_updatePermission);

			stream.write(0x05);
			stream.write(0x01);
			stream.write(_cachePolicyType);

			stream.write(0x06);
			stream.write(0x04);
			stream.write(ByteUtils.intToBytes(_cachePolicyInfo));

			stream.write(0x07);
			stream.write(0x04);
			stream.write(ByteUtils.intToBytes(_flags));

			stream.write(0xFF);
			byte[] data = stream.toByteArray();
			stream.flush();
			stream.close();

			String keyName = "_pi_" + String.valueOf(pinIndex);
			PublicSecureStorage.SetData(keyName, data);
		}
		catch (Exception e)
		{
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PI", e.toString());
		}
	}

	/**
	 * Gets PIN info from simulator container
	 * @param index PIN index
	 */
	private void loadFromStorage(byte index)
	{
		try
		{
			String keyName = "_pi_" + String.valueOf(index);
			byte[] value = PublicSecureStorage.GetData(keyName);
			InputStream stream = new ByteArrayInputStream(value);

			byte componentId;
			int componentLength;
			do
			{
				// The 0xFF terminator and end of stream both read as -1 after the byte cast, which
				// gives them length 0 so they are skipped.
				componentId = (byte) stream.read();
				int dummy = 0;

				if (componentId != -1)
				{
					componentLength = SystemUtils.absoluteValue(stream.read());
				}
				else
				{
					componentLength = 0;
				}

				if (componentLength > 0)
				{
					// Single-byte fields set dummy to 1, so their length must be exactly 1 or the
					// check below throws. An unknown id leaves dummy at 0 and also throws.
					switch (componentId)
					{
						case 0x01:
							pinIndex = (byte) stream.read();
							dummy = 1;
							break;

						case 0x02:
							_type = (byte) stream.read();
							dummy = 1;
							break;

						case 0x03:
							_purpose = (byte) stream.read();
							dummy = 1;
							break;

						case 0x04:
							_updatePermission = (byte) stream.read();
							dummy = 1;
							break;

						case 0x05:
							_cachePolicyType = (byte) stream.read();
							dummy = 1;
							break;

						case 0x06:
							byte[] info = new byte[componentLength];
							dummy = stream.read(info, 0, componentLength);
							_cachePolicyInfo = ByteUtils.readInt(info, 0);
							break;

						case 0x07:
							byte[] flags = new byte[componentLength];
							dummy = stream.read(flags, 0, componentLength);
							_flags = ByteUtils.readInt(flags, 0);
							break;
					}

					if (dummy == -1)
					{
						throw new IOException("No more data to read for " + componentId + " : " + dummy + " returned");
					}

					if (dummy == 0 || componentLength > dummy)
					{
						throw new IOException("Insufficient data read for " + componentId + " : " + dummy + " returned");
					}
				}

			}
			while (stream.available() > 0 && componentId != 0xFF);
			stream.close();
		}
		catch (Exception e)
		{
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PI", e.toString());
			// Fields parsed before the failure keep their values, and the index is forced back to
			// the requested one.
			pinIndex = index;
		}
	}

	// ---------------------------------------- Public methods ----------------------------------------

	/**
	 * Updates simulator container with this PIN info
	 */
	public void Update()
	{
		saveToStorage();
	}
}
