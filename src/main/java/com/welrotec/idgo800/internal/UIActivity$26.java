package com.welrotec.idgo800.internal;

import android.content.DialogInterface;

final class UIActivity$26 implements DialogInterface.OnClickListener {
    final /* synthetic */ UIActivity activity;
    final /* synthetic */ String    name;
    
    UIActivity$26(final UIActivity activity, final String name) {
        this.activity = activity;
        this.name = name;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
        if (n == -1) {
            BleDeviceUtils.removeBlePairedDevicesList(this.name);
            UIActivity.status = 0;
            UIActivity.finished = true;
            UIActivity.resultCode = UIActivity.status;
        }
        else {
            UIActivity.status = 10;
            UIActivity.finished = true;
            UIActivity.resultCode = UIActivity.status;
        }
        this.activity.finish();
    }
}
