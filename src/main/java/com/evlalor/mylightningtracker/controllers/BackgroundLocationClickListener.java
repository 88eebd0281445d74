/*
 * Positive-button listener of the out-of-radius dialog: it asks for the background location
 * permission with request code 463, using the activity reached through the dialog's filter, and
 * then dismisses the dialog.
 */
package com.evlalor.mylightningtracker.controllers;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

class BackgroundLocationClickListener implements DialogInterface.OnClickListener {
    final OutOfRadiusDialogRunnable dialogRunnable;

    BackgroundLocationClickListener(OutOfRadiusDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            ActivityCompat.requestPermissions(dialogRunnable.radarUpdate.filter.context, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 463);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog is dismissed even when the permission request throws.
        dialogInterface.dismiss();
    }
}
