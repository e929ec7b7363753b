/*
 * One-button notice that the SMS text is too long; any click on a wired view cancels it, and
 * build() must run before it is shown.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;

public class SmsTooLongDialog extends MaterialDialog implements View.OnClickListener {
    private final Context context;

    public SmsTooLongDialog(Activity activity) {
        super(activity, R.style.NewDialog);
        this.context = activity.getApplicationContext();
    }

    /**
     * Only the single button is wired, so the view id is not checked.
     */
    public void onClick(View view) {
        cancel();
    }

    public Dialog build() {
        configure(null, true, true);
        buildOneButtonDialog(this.context, R.string.network_btn_ok, R.string.send_sms_error_to_long, false, this);
        return this;
    }
}
