package com.welrotec.idgo800.internal.callback;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.DeviceManager;
import com.welrotec.idgo800.internal.ReaderDiscovery;

/**
 * Listener the discovery service puts on each reader provider: a reader the provider reports
 * (onResponse) is added to DeviceManager, and one it drops (onData) is removed from it.
 */
public final class ReaderCallback implements ReaderProvider.ReaderListener {

    @Override
    public void onData(byte[] data) {
        DeviceManager deviceManager = DeviceManager.getInstance();
        ReaderInfo info = data == null ? null : deviceManager.getReaderInfo(data);
        if (info != null) {
            deviceManager.removeReader(data, info.getType());
        }
    }

    @Override
    public void onResponse(byte[] data, Reader2 reader) {
        if (data == null || reader == null) {
            return;
        }
        String name;
        try {
            name = HexUtils.toNullTerminatedString(reader.getProperty("READER_FRIENDLY_NAME"));
        } catch (GMMException e) {
            name = new String(data);
        }
        DeviceManager.getInstance().addReader(data, ReaderDiscovery.getReaderTypeCode(reader), name, true);
    }
}
