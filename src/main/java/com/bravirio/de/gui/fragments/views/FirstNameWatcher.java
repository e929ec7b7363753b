/*
 * Keeps the full-name field in step while the user edits the first-name field of ContactFormView.
 * beforeTextChanged records the first name's old length. afterTextChanged treats everything in the
 * full name after that length as the last-name part and rebuilds the full name as the new first
 * name, a space and that part.
 */
package com.bravirio.de.gui.fragments.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.bravirio.de.sip.R;

class FirstNameWatcher implements TextWatcher {
    /**
     * Length of the first-name text just before the current edit, used as the split point inside
     * the full name.
     */
    int previousLength;
    final ContactFormView nameForm;

    FirstNameWatcher(ContactFormView nameForm) {
        this.nameForm = nameForm;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousLength = s.length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

        View view = nameForm.activity.getCurrentFocus();
        // Acts only while the first-name field has focus. When FullNameWatcher writes into this
        // field programmatically, focus is elsewhere, so no write-back loop starts.
        if (view != null && view.getId() == R.id.etNameFirst) {
            String wholeName = nameForm.nameField.getText().toString();
            String firstName = nameForm.firstNameField.getText().toString();

            StringBuilder sb = new StringBuilder();

            String lastName = "";
            // Example: first "Ann" (old length 3) becomes "Anna" and the full name is "Ann Lee".
            // substring(3) gives " Lee", trimmed to "Lee", and the result is "Anna Lee". If the
            // old length exceeds the full name's length, the last part is empty and the result is
            // "Anna " with a trailing space.
            if (previousLength <= wholeName.length()) {
                lastName = wholeName.substring(previousLength);
            }
            sb.append(firstName.trim() + " ").append(lastName.trim());
            nameForm.nameField.setText(sb.toString());
        }
    }
}
