package com.welrotec.idgo800.internal;

import android.content.DialogInterface;

import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.ble.BleReader;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.HexCodec;

final class UIActivity$27 implements DialogInterface.OnClickListener {
    final /* synthetic */ UIActivity activity;
    final /* synthetic */ String    name;
    final /* synthetic */ DialogInterface.OnClickListener listener;

    final String    BLE_WHITE_LIST_DELETE_ITEM = "BLE_WHITE_LIST_DELETE_ITEM";
    // each whitelist entry: one index byte followed by a 6-byte device address
    final int   BLE_WHITE_LIST_ITEM_SIZE = 7;

    
    UIActivity$27(final UIActivity activity, final String name, final DialogInterface.OnClickListener listener) {
        this.activity = activity;
        this.name = name;
        this.listener = listener;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        String str1= "IDGo800_UIActivity";

        dialogInterface.dismiss();
        if (n == -1) {
            UIActivity.status = 0;
            int n2 = 0;
            try {
                n2 = BleDeviceUtils.getBlePairedDeviceType(this.name);
            }
            catch (Exception ex0) {
            }
            try {
                if (n2 == 1) {
                    ReaderProvider provider = null ;
                        try {
                            provider = ReaderDiscovery.getReaderProvider(ReaderType.BLE);
                            UIActivity.bleReader = null;

                            if (ReaderDiscovery.bleReader != null && HexCodec.toAsciiString(ReaderDiscovery.bleReader.getProperty("READER_IDENTIFIER")).equals(this.name)) {
                                UIActivity.log.d(str1, "Reuse already connected reader");
                                UIActivity.bleReader = ReaderDiscovery.bleReader;
                            }
                            else {
                                UIActivity.bleReader = BleDeviceUtils.smartScanBle(provider, this.name, false, ConfigManager.getBleScanTimeout(IDGoMain.getContext()));
                                UIActivity.access$5300();
                            }
                            if (UIActivity.bleReader != null) {
                                UIActivity.bleReader.connect();
                                if (UIActivity.bleReader.getProperty("READER_BATTERY_LEVEL").length > 0) {
                                    UIActivity.readerConnected = true;
                                }
                            }
                            else {
                                UIActivity.log.w(str1, "Connect BLE reader to get info: Reader '" + this.name + "' not found by provider");
                            }
                        }
                        catch (Exception ex) {
                            try {
                                if (UIActivity.bleReader != null) {
                                    UIActivity.bleReader.disconnect();
                                    UIActivity.bleReader = null;
                                }
                                if (provider != null) {
                                    provider.disconnect();
                                }
                            }
                            catch (Exception ex2) {
                                UIActivity.log.e(str1, "BLE teardown: " + ex2.getMessage());
                            }
                            if (!UIActivity.aborted) {
                                ReaderDiscovery.bleReader = null;
                            }
                            UIActivity.log.e(str1, "Connect BLE reader to get info: " + ex.toString());
                        }
                        if (UIActivity.readerConnected) {
                            byte[] value;
                            try {
                                value = UIActivity.bleReader.getProperty("BLE_WHITE_LIST");
                                UIActivity.log.d(str1, "White list:" + HexCodec.toHex(value));
                                byte[] bArr = new byte[]{(byte) 0};
                                for (int i = 0; i < value.length / this.BLE_WHITE_LIST_ITEM_SIZE; i++) {
                                    byte[] address = BleReader.getLocalAddress();
                                    if (ByteUtils.equalRange(address, 0, value, (this.BLE_WHITE_LIST_ITEM_SIZE * i) + 1, 6)) {
                                        bArr[0] = value[BLE_WHITE_LIST_ITEM_SIZE * i];
                                        UIActivity.bleReader.setProperty(this.BLE_WHITE_LIST_DELETE_ITEM, bArr);
                                        UIActivity.log.d(str1, "Remove device #" + bArr[0] + " from reader's whitelist");
                                    }
                                }
                                UIActivity.bleReader.disconnect();
                                provider.disconnect();
                            } catch (Exception ex3) {
                                UIActivity.log.e(str1, "Forget BLE BCCID: " + ex3.toString());
                            }
                        }
                        BleDeviceUtils.removeBlePairedDevicesList(this.name);
                }
                else if (n2 == 2) {
                    BleDeviceUtils.removeBlePairedDevicesList(this.name);
                }
            }
            catch (Exception ex4) {
                UIActivity.log.e(str1, "Forget BLE Reader: " + ex4.toString());
            }
        }
        if (UIActivity.status == 0) {
            UIActivity.finished = true;
            UIActivity.resultCode = UIActivity.status;
            this.activity.finish();
            return;
        }
        UI.showChoice(UIActivity.activity, this.activity.getString(R.string.idgo800_ble_no_reader), this.activity.getString(R.string.idgo800_ble_need_reader), null, null, null, this.listener, this.activity.cancelListener);
    }
}
