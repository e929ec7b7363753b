/*
 * One-button error dialog whose message is given either as text or as a string resource. Pressing
 * the button cancels the dialog. onCancel then finishes the activity only if finishOnCancel is
 * set, and notifies a Handler with ERROR_DIALOG_CANCELED only if one was given. Only the boolean
 * constructor sets finishOnCancel, and only the Handler constructor sets handler. With any other
 * constructor, a cancel just dismisses.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;

public class ErrorDialog extends MaterialDialog implements
        View.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * The Context constructor stores the given context as is, while the Activity constructors
     * store the application context.
     */
    private final Context appContext;
    private final String message;
    private final Activity activity;


    private boolean finishOnCancel = false;
    private Handler handler = null;

    public ErrorDialog(Context context, String _message) {
        super(context, R.style.NewDialog);
        // No activity is kept here. That is harmless because finishOnCancel stays false with this
        // constructor.
        activity = null;
        this.appContext = context;
        this.message = _message;

    }

    @SuppressWarnings("unused")
    public ErrorDialog(Activity activity, String _message) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.message = _message;
    }

    public ErrorDialog(Activity activity, int _message_res_id) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.message = appContext.getResources().getString(_message_res_id);
    }

    @SuppressWarnings("unused")
    public ErrorDialog(Activity activity, int _message_res_id, boolean _finishOnCancel) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.message = appContext.getResources().getString(_message_res_id);
        this.finishOnCancel = _finishOnCancel;
    }

    public ErrorDialog(Activity activity, int _message_res_id, Handler _handler) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.message = appContext.getResources().getString(_message_res_id);
        this.handler = _handler;
    }

    /**
     * Reached from the button through cancel(), and also from the back key or an outside touch,
     * since buildDialog enables both. The message's what value is the enum ordinal, so the
     * receiver has to compare it against EventCode ordinals.
     */
    public void onCancel(DialogInterface dialog) {
        if (finishOnCancel) {
            activity.finish();
        }
        dismiss();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(EventCode.ERROR_DIALOG_CANCELED.ordinal()));
        }
    }
    @Override
    public void onClick(View v) {
        cancel();
    }

    public Dialog buildDialog() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);

        // Receives the already resolved string, because the resource constructors turned the id
        // into text at construction.
        super.buildOneButtonStringDialog(this.appContext,
                R.string.network_btn_ok, this.message, false, this);
        return this;
    }

}
