/*
 * Dialog that shows only a ProgressBar. It is built through the static create factory, which
 * applies the title, the cancelable flag and the cancel listener, then adds the bar as
 * wrap-content content.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bravirio.de.sip.R;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context, R.style.NewDialogProgressBar);
    }

    public static LoadingDialog create(Context context, CharSequence title, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        LoadingDialog loadingDialog = new LoadingDialog(context);

        loadingDialog.setTitle(title);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setOnCancelListener(cancelListener);

        ProgressBar progressBar = new ProgressBar(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // addContentView adds the bar without a prior setContentView layout. A ProgressBar made
        // with just a context is indeterminate.
        loadingDialog.addContentView(progressBar, params);
        return loadingDialog;
    }
}
