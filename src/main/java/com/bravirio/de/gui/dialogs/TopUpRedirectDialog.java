/*
 * Shows the same top-up prompt as TopUpDialog, but the hosting activity is finished after any
 * click. When OK is chosen, PurchaseSelection is started before that finish.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.gui.fragments.activities.PurchaseSelection;
import com.bravirio.de.sip.R;

public class TopUpRedirectDialog extends MaterialDialog implements View.OnClickListener {
    private final Activity activity;
    private final Context context;

    public TopUpRedirectDialog(Activity activity) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btNOk:
                cancel();
                break;
            case R.id.btOk:
                cancel();
                this.activity.startActivity(new Intent(this.context, PurchaseSelection.class));
                break;
        }
        // Runs after the switch for any clicked view, so the activity finishes whether the user
        // accepted or declined.
        if (this.activity != null) {
            this.activity.finish();
        }
    }

    public Dialog build() {
        configure(null, true, true);
        buildDialog(this.context, R.string.topup_inapp_btn_ok, R.string.topup_inapp_btn_nok, R.string.topup_inapp_message, false, this);
        return this;
    }
}
