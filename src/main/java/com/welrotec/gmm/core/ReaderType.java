package com.welrotec.gmm.core;

/**
 * The reader types GMM supports. {@link #name} is the key of the provider in {@link ReaderService} and
 * the type string of its {@link ReaderDescriptor}; it equals {@link #name()}.
 */
public enum ReaderType
{
    NFC, USB, OMAPI, ANDROID_ICC, MICRO_SD, BLE;

    public final String name;

    ReaderType()
    {
        this.name = name();
    }
}
