package com.welrotec.idgo800.ble;

/**
 * Information about a paired reader, as read by {@link BlePairingAPI#BLE_GetPairedDeviceInfo}.
 * Fields the reader could not give stay null (0 for the battery level).
 */
public class BleDeviceInfo {
	String m_name;
	String m_id;
	String m_manufacturer;
	String m_model;
	String m_serialNumber;
	String m_firmwareVersion;
	String m_softwareVersion;
	String m_hardwareVersion;
	byte m_batteryLevel;

	/** The user-friendly name stored in the paired list. */
	public String getName() {
		return m_name;
	}

	public String getIdentifier() {
		return m_id;
	}

	/** Battery level in percent. */
	public byte getBatteryLevel() {
		return m_batteryLevel;
	}

	public String getManufacturer() {
		return m_manufacturer;
	}

	public String getSerialNumber() {
		return m_serialNumber;
	}

	public String getFirmwareVersion() {
		return m_firmwareVersion;
	}

	public String getSoftwareVersion() {
		return m_softwareVersion;
	}

	public String getHardwareVersion() {
		return m_hardwareVersion;
	}
}
