package com.welrotec.idgo800.internal;

import android.content.DialogInterface;

final class UIActivity$28 implements DialogInterface.OnCancelListener {
    final /* synthetic */ UIActivity activity;
    
    UIActivity$28(final UIActivity activity) {
        this.activity = activity;
    }
    
    public final void onCancel(final DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        UIActivity.pairingInProgress = false;
        UIActivity.status = 100;
        UIActivity.finished = true;
        UIActivity.resultCode = UIActivity.status;
        this.activity.finish();
    }
}
