/*
 * Offers an in-app top-up. OK cancels the dialog and opens PurchaseSelection from the activity,
 * while the other button only cancels. build() must run first to set the text and attach this
 * object as the click listener.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.gui.fragments.activities.PurchaseSelection;
import com.bravirio.de.sip.R;

public class TopUpDialog extends MaterialDialog implements View.OnClickListener {
    private final Activity activity;
    private final Context context;
    private final Handler handler;

    public TopUpDialog(Activity activity, Handler handler) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.handler = null;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btNOk:
                cancel();
                if (this.handler != null) {
                    this.handler.sendMessage(this.handler.obtainMessage(EventCode.TOPUP_NOK.ordinal()));
                    return;
                }
                return;
            case R.id.btOk:
                cancel();
                // Started through the activity, so no new-task flag is needed although the intent
                // uses the application context.
                this.activity.startActivity(new Intent(this.context, PurchaseSelection.class));
                if (this.handler != null) {
                    this.handler.sendMessage(this.handler.obtainMessage(EventCode.TOPUP_OK.ordinal()));
                    return;
                }
                return;
            default:
                return;
        }
    }

    public Dialog build() {
        configure(null, true, true);
        // Uses the same buttons and message as TopUpRedirectDialog; only the click handling
        // differs.
        buildDialog(this.context, R.string.topup_inapp_btn_ok, R.string.topup_inapp_btn_nok, R.string.topup_inapp_message, false, this);
        return this;
    }
}
