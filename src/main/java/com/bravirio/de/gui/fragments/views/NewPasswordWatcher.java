/*
 * Checks the confirm-password field every time the new-password field changes. It uses the same
 * prefix rule as ConfirmPasswordWatcher, so an earlier confirmation is re-flagged or cleared when
 * the new password is edited.
 */
package com.bravirio.de.gui.fragments.views;

import android.text.Editable;
import android.text.TextWatcher;

import com.bravirio.de.sip.R;

class NewPasswordWatcher implements TextWatcher {
    final FragmentViewHolder outerView;

    NewPasswordWatcher(FragmentViewHolder fragmentViewHolder) {
        outerView = fragmentViewHolder;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        String passwordConfirm = outerView.confirmPassword.getText().toString();
        String passwordNew = outerView.newPassword.getText().toString();
        // The error goes on the confirm field, not on this one. With confirm "abc", changing new
        // from "abcd" to "abd" makes confirm no longer a prefix and sets the error.
        if (passwordConfirm.length() > 0 && !passwordNew.startsWith(passwordConfirm)) {
            outerView.confirmPassword.setError(outerView.activity.getResources().getString(R.string.account_change_password_confirm_error));
        } else {
            outerView.confirmPassword.setError(null);
        }
    }
}
