package com.welrotec.gmm.core;

import java.util.Map;

/**
 * Informations about a reader provider: its class, version (platform or library), vendor, the
 * {@link ReaderType} name it serves and its capability flags.
 */
public class ReaderDescriptor
{
    public final String className;
    public final String version;
    public final String manufacturer;
    public final String name;
    public final Map<String, Object> capabilities;

    public ReaderDescriptor(String className, String version, String manufacturer, String name,
            Map<String, Object> capabilities)
    {
        this.className = className;
        this.version = version;
        this.manufacturer = manufacturer;
        this.name = name;
        this.capabilities = capabilities;
    }
}
