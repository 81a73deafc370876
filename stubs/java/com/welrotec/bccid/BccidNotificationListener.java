// Stand-in for the Bccid BLE CCID reader library (not in this repository): see Bccid.java.
package com.welrotec.bccid;

/** Events of the devices set up with Bccid.deviceSetup. */
public interface BccidNotificationListener
{
    void onBatteryEvent(String identifier, int batteryLevel);

    void onDeviceInEvent(String identifier);

    void onDeviceOutEvent(String identifier);

    void onKeyPressedEvent(String identifier, BccidKeyPressed keyPressed);

    void onRssiEvent(String identifier, int rssiValue);

    void onSlotInEvent(String identifier, BccidSlot slot);

    void onSlotOutEvent(String identifier, BccidSlot slot);
}
