package com.welrotec.idgo800.internal;

import android.content.DialogInterface;

final class UIActivity$29 implements DialogInterface.OnClickListener {
    final /* synthetic */ UIActivity activity;
    final /* synthetic */ String    name;
    
    UIActivity$29(final UIActivity activity, final String name) {
        this.activity = activity;
        this.name = name;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
        if (n == -1) {
            try {
                BleDeviceUtils.changeBlePairedDevicesList(this.name, UI.getEditText());
            }
            catch (Exception ex) {
                UIActivity.log.e("IDGo800_UIActivity", "Edit BLE Reader: " + ex.toString());
            }
        }
        UIActivity.pairingInProgress = false;
        UIActivity.status = 0;
        UIActivity.finished = true;
        UIActivity.resultCode = UIActivity.status;
        this.activity.finish();
    }
}
