/*
 * Confirms resetting the audio settings. OK posts an empty message whose what is the
 * SETTINGS_RESET_AUDIO_SETTINGS ordinal, if a handler was given, and then cancels. Cancel, back
 * and outside touches only cancel, and onCancel then dismisses. build() must run first to attach
 * the listeners.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;

public class ResetAudioDialog extends MaterialDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private final Activity activity;
    private final Handler handler;

    public ResetAudioDialog(Activity activity, Handler handler) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.handler = handler;
    }

    public void onCancel(DialogInterface dialog) {
        dismiss();
    }

    public void onClick(View message) {
        switch (message.getId()) {
            case R.id.btNOk:
                cancel();
                return;
            case R.id.btOk:
                if (this.handler != null) {
                    // No data is attached; the receiver acts only on the ordinal in Message.what.
                    this.handler.sendEmptyMessage(EventCode.SETTINGS_RESET_AUDIO_SETTINGS.ordinal());
                }
                cancel();
                return;
            default:
                return;
        }
    }

    public Dialog build() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
        buildDialog(this.activity.getApplicationContext(), R.string.reset_text_btn_ok, R.string.dialog_btn_nok, R.string.reset_text, false, this);
        return this;
    }
}
