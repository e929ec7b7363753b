package com.bravirio.de.gui.fragments.views;

import android.text.Editable;
import android.text.TextWatcher;

class CliDigitFourWatcher implements TextWatcher {
    final FragmentViewHolder outerView;

    CliDigitFourWatcher(FragmentViewHolder fragmentViewHolder) {
        outerView = fragmentViewHolder;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Watches the fourth digit box. Deleting its digit sends focus back to the third box with the
     * cursor at its end.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() != 1) {
            outerView.cliCodeDigit3.requestFocus();
            outerView.cliCodeDigit3.setSelection(outerView.cliCodeDigit3.length());
        }
    }
}
