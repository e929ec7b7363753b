/*
 * Checks the confirm-password field while the user types in it. It flags a mismatch as soon as the
 * typed confirmation stops being a prefix of the new password. NewPasswordWatcher runs the same
 * check on the other field, so editing either one re-evaluates the pair.
 */
package com.bravirio.de.gui.fragments.views;

import android.text.Editable;
import android.text.TextWatcher;

import com.bravirio.de.sip.R;

class ConfirmPasswordWatcher implements TextWatcher {
    final FragmentViewHolder outerView;

    ConfirmPasswordWatcher(FragmentViewHolder fragmentViewHolder) {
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
        // A prefix test, not equality, lets a partial confirmation pass while typing. With new
        // "secret", confirm "sec" shows no error and "sex" shows one. An empty confirm always
        // clears the error. Full equality is enforced later by
        // FragmentViewHolder.validatePasswords.
        if (passwordConfirm.length() > 0 && !passwordNew.startsWith(passwordConfirm)) {
            outerView.confirmPassword.setError(outerView.activity.getResources().getString(R.string.account_change_password_confirm_error));
        } else {
            outerView.confirmPassword.setError(null);
        }
    }
}
