/*
 * Opens a support dialog when the country label in the CLI change form is clicked.
 * FragmentViewHolder attaches it to cliPrefix. The dialog is given the current user, a fixed
 * message saying the CLI country code differs from the account country code, and the
 * ACCOUNT_CHANGED feedback reason.
 */
package com.bravirio.de.gui.fragments.views;

import android.view.View;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.FeedbackReason;
import com.bravirio.de.gui.dialogs.SupportDialog;
import com.bravirio.de.sip.R;

class CliErrorClickListener implements View.OnClickListener {
    final FragmentViewHolder outerView;

    CliErrorClickListener(FragmentViewHolder fragmentViewHolder) {
        outerView = fragmentViewHolder;
    }

    @Override
    public void onClick(View v) {
        // The dialog is built on every click, so each tap gets a new dialog. buildDialog runs
        // before show so the content is in place when it appears.
        SupportDialog feedbackDialog = new SupportDialog(outerView.activity, R.string.account_change_cli_error1,
                AppPreferences.getUser(), "-", "Try to change cli. Cli country code is not equal to account country code.", FeedbackReason.ACCOUNT_CHANGED.toString());
        feedbackDialog.buildDialog();
        feedbackDialog.show();
    }
}
