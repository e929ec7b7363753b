/*
 * Asks the user to confirm deleting one or more call-list elements and reports the answer to a
 * Handler. build() must run before the dialog is shown, because it picks the singular or plural
 * message from elementCount and makes this object the buttons' click listener. onClick posts a
 * message whose what field is an EventCode ordinal, then cancels the dialog for every clicked
 * view, including views other than the two buttons.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;

public class DeleteElementsDialog extends MaterialDialog implements View.OnClickListener {
    private final Context context;
    private final int elementCount;
    private final Handler handler;

    /**
     * The handler may be null, and then either button only closes the dialog; strings are read
     * through the application context, not the activity.
     */
    public DeleteElementsDialog(Activity activity, Handler handler, int elementCount) {
        super(activity, R.style.NewDialog);
        this.context = activity.getApplicationContext();
        this.handler = handler;
        this.elementCount = elementCount;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btNOk:
                if (this.handler != null) {
                    // The receiver gets the ordinal in Message.what, so it must compare against
                    // DIALOG_DELETE_ELEMENTS_NOK.ordinal(). Reordering EventCode changes this
                    // value.
                    this.handler.sendMessage(this.handler.obtainMessage(EventCode.DIALOG_DELETE_ELEMENTS_NOK.ordinal()));
                    break;
                }
                break;
            case R.id.btOk:
                if (this.handler != null) {
                    this.handler.sendMessage(this.handler.obtainMessage(EventCode.DIALOG_DELETE_ELEMENTS_OK.ordinal()));
                    break;
                }
                break;
        }
        // Runs after the switch for any view id, so the dialog closes even when no message was
        // sent.
        cancel();
    }

    public Dialog build() {
        String text;
        configure(null, true, true);
        // Only counts above 1 use the formatted plural text, e.g. 3 fills its placeholder with 3.
        // A count of 1, 0 or below falls back to the fixed singular text.
        if (this.elementCount > 1) {
            text = String.format(this.context.getResources().getString(R.string.remove_calllist_elements_dialog_text), new Object[]{Integer.valueOf(this.elementCount)});
        } else {
            text = this.context.getResources().getString(R.string.remove_calllist_element_dialog_text);
        }
        buildStringDialog(this.context, R.string.remove_calllist_element_dialog_btn_ok, R.string.remove_calllist_element_dialog_btn_nok, text, false, this);
        return this;
    }
}
