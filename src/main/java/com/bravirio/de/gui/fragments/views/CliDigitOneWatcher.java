/*
 * Moves input focus from the first digit box of the code entry to the second once a digit is
 * typed, using the boxes held by the shared FragmentViewHolder.
 */
package com.bravirio.de.gui.fragments.views;

import android.text.Editable;
import android.text.TextWatcher;

class CliDigitOneWatcher implements TextWatcher {
    final FragmentViewHolder outerView;

    CliDigitOneWatcher(FragmentViewHolder fragmentViewHolder) {
        outerView = fragmentViewHolder;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Watches the first digit box. Exactly one character moves focus to the second box.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == 1) {
            outerView.cliCodeDigit2.requestFocus();
            // Setting the selection to the length puts the cursor after any text already in box
            // two; an empty first box, or one with two characters, leaves focus where it is.
            outerView.cliCodeDigit2.setSelection(outerView.cliCodeDigit2.length());
        }
    }
}
