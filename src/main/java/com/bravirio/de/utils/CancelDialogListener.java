/*
 * Click handler that cancels the dialog held in UpdateDialogs.currentDialog, but only while
 * UpdateDialogs reports one showing.
 */
package com.bravirio.de.utils;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        if (UpdateDialogs.isUpdateDialogShowing()) {
            UpdateDialogs.currentDialog.cancel();
        }
    }
}
