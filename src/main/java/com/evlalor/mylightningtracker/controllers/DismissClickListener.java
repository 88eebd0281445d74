/*
 * Negative-button listener of the out-of-radius dialog; pressing it only dismisses the dialog and
 * requests no permission.
 */
package com.evlalor.mylightningtracker.controllers;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final OutOfRadiusDialogRunnable dialogRunnable;

    DismissClickListener(OutOfRadiusDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
