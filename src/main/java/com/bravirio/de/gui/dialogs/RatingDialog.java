/*
 * Asks the user to rate the app and logs the answer through Helpers.logEvent under "Rating". OK
 * logs Action "Ok", opens the app's store page through a market: URI and dismisses. Cancelling by
 * button, back or outside tap logs Action "Cancel" instead.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;

public class RatingDialog extends MaterialDialog implements
        View.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activity;
    private final Context context;

    //region Public methods
    //-------------------------------------------
    public RatingDialog(Activity activity) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.context = activity.getApplicationContext();

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Logged in onCancel so that the NOK button, back and outside taps all produce the same
        // "Cancel" event.
        Bundle bundle = new Bundle();
        bundle.putString("Action", "Cancel");
        Helpers.logEvent("Rating", bundle);
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btOk:
                Bundle bundle = new Bundle();
                bundle.putString("Action", "Ok");
                Helpers.logEvent("Rating", bundle);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=com.bravirio.de.sip")));
                // dismiss() rather than cancel(), so an accepted request is not also logged as
                // "Cancel".
                dismiss();
                break;

            case R.id.btNOk:
                cancel();
                break;
        }
    }

    public Dialog buildDialog() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
        // No checkbox; the text and both labels come from rating_dialog string resources.
        buildDialog(context, R.string.rating_dialog_btn_ok,
                R.string.rating_dialog_btn_nok, R.string.rating_dialog_text,
                false,
                this);
        return this;
    }
}
//endregion
