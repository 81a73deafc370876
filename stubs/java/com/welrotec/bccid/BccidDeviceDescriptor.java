// Stand-in for the Bccid BLE CCID reader library (not in this repository): see Bccid.java.
package com.welrotec.bccid;

/** What a scan tells about a reader. */
public final class BccidDeviceDescriptor
{
    private final String identifier;
    private final String friendlyName;
    private final boolean securelyPaired;
    private final String deviceName;
    private final boolean pairingEnabled;
    private final int rssi;

    public BccidDeviceDescriptor(String identifier, String friendlyName, boolean securelyPaired, String deviceName,
            boolean pairingEnabled, int rssi)
    {
        this.identifier = identifier;
        this.friendlyName = friendlyName;
        this.securelyPaired = securelyPaired;
        this.deviceName = deviceName;
        this.pairingEnabled = pairingEnabled;
        this.rssi = rssi;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public boolean isSecurelyPaired()
    {
        return securelyPaired;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public boolean isPairingEnabled()
    {
        return pairingEnabled;
    }

    public int getRssi()
    {
        return rssi;
    }
}
