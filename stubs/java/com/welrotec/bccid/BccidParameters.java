// Stand-in for the Bccid BLE CCID reader library (not in this repository): see Bccid.java.
package com.welrotec.bccid;

/** Device parameters read and written with Bccid.deviceParameterGet/Set. */
public enum BccidParameters
{
    FRIENDLY_NAME,
    DEVICE_NAME,
    CONNECTION,
    TIMEOUT,
    CHARACTERISTICS,
    BATTERY_LEVEL,
    SERIAL_NUMBER,
    INFORMATION_MODEL,
    HARDWARE_REVISION,
    SOFTWARE_REVISION,
    FIRMWARE_REVISION,
    MANUFACTURER,
    SECURE_PAIRING_STATE,
    RSSI,
    WHITE_LIST,
    WHITE_LIST_DELETE_ITEM
}
