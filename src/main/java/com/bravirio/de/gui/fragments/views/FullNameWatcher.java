/*
 * Splits the full-name field into the first- and last-name fields of ContactFormView while the
 * user types in the full name. The first word goes to the first name and the last word to the last
 * name; any middle words go to neither.
 */
package com.bravirio.de.gui.fragments.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.bravirio.de.sip.R;

class FullNameWatcher implements TextWatcher {
    final ContactFormView nameForm;

    FullNameWatcher(ContactFormView nameForm) {
        this.nameForm = nameForm;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The error is cleared on every change, even when the split below is skipped.
        nameForm.nameField.setError(null);
        View view = nameForm.activity.getCurrentFocus();
        if (view != null) {
            // Splits on single spaces. "Ann Marie Lee" gives first "Ann" and last "Lee". A name of
            // only spaces splits to an empty array and clears both fields.
            String[] names = nameForm.nameField.getText().toString().split(" ");
            // Runs only while the full-name field has focus, so writes made by FirstNameWatcher or
            // LastNameWatcher do not trigger a split back.
            if (view.getId() == R.id.etName) {
                if (names != null && names.length > 0) {
                    nameForm.firstNameField.setText(names[0]);
                    if (names.length > 1) {
                        nameForm.lastNameField.setText(names[names.length - 1]);
                    } else {
                        nameForm.lastNameField.setText("");
                    }
                } else {
                    nameForm.firstNameField.setText("");
                    nameForm.lastNameField.setText("");
                }
            }
        }
    }
}
