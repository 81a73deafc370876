package com.welrotec.idgo800.internal;

import android.content.DialogInterface;

final class UIActivity$23 implements DialogInterface.OnClickListener {
    final /* synthetic */ UIActivity activity;
    final /* synthetic */ String    name;
    
    UIActivity$23(final UIActivity activity, final String name) {
        this.activity = activity;
        this.name = name;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
        if (n == -1) {
            try {
                LicenseStore.removeLicense(this.name);
            }
            catch (Exception ex) {}
        }
        UIActivity.status = 0;
        UIActivity.finished = true;
        UIActivity.resultCode = UIActivity.status;
        this.activity.finish();
    }
}
