/*
 * Moves focus on from the second of the four verification-code digit fields, which
 * FragmentViewHolder wires this watcher to. One character moves focus on to the third digit. Any
 * other length, such as clearing the field, sends focus back to the first digit.
 */
package com.bravirio.de.gui.fragments.views;

import android.text.Editable;
import android.text.TextWatcher;

class CliNumberOneWatcher implements TextWatcher {
    final FragmentViewHolder outerView;

    CliNumberOneWatcher(FragmentViewHolder fragmentViewHolder) {
        outerView = fragmentViewHolder;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // An exact length of 1 is the only case that advances. Empty text or a pasted pair both go
        // back to digit 1.
        if (s.length() == 1) {
            outerView.cliCodeDigit3.requestFocus();
            // Putting the cursor at the end of the target field means the next keystroke appends
            // instead of landing before existing text.
            outerView.cliCodeDigit3.setSelection(outerView.cliCodeDigit3.length());
        } else {
            outerView.cliCodeDigit1.requestFocus();
            outerView.cliCodeDigit1.setSelection(outerView.cliCodeDigit1.length());
        }
    }
}
