/*
 * Moves focus on from the third verification-code digit field, which FragmentViewHolder wires this
 * watcher to. One character moves focus forward to the fourth digit. Any other length, such as the
 * field becoming empty, sends focus back to the second digit.
 */
package com.bravirio.de.gui.fragments.views;

import android.text.Editable;
import android.text.TextWatcher;

class CliNumberTwoWatcher implements TextWatcher {
    final FragmentViewHolder outerView;

    CliNumberTwoWatcher(FragmentViewHolder fragmentViewHolder) {
        outerView = fragmentViewHolder;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Only a length of exactly 1 moves forward. For example, deleting the digit (length 0)
        // returns the user to digit 2 so they can keep backspacing.
        if (s.length() == 1) {
            outerView.cliCodeDigit4.requestFocus();
            outerView.cliCodeDigit4.setSelection(outerView.cliCodeDigit4.length());
        } else {
            outerView.cliCodeDigit2.requestFocus();
            outerView.cliCodeDigit2.setSelection(outerView.cliCodeDigit2.length());
        }

    }
}
