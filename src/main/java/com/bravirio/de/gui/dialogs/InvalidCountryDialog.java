/*
 * Shows a one-button notice with the invalid-country SMS text. Clicking OK dismisses it, and any
 * other view id does nothing.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;

public class InvalidCountryDialog extends MaterialDialog implements View.OnClickListener {
    private final Context context;

    public InvalidCountryDialog(Activity activity, Handler handler) {
        super(activity, R.style.NewDialog);
        this.context = activity.getApplicationContext();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btOk:
                dismiss();
                return;
            default:
                return;
        }
    }

    public Dialog build() {
        configure(null, true, true);
        // Must run before show() so the button gets this object as its listener.
        buildOneButtonDialog(this.context, R.string.dialog_btn_ok, R.string.sms_not_valid_country, false, this);
        return this;
    }
}
