/*
 * Keeps the full-name field in step while the user edits the last-name field of ContactFormView.
 * The last name's old length is recorded before each edit. The full name is then rebuilt from the
 * part that came before that many trailing characters, a space, and the new last name.
 */
package com.bravirio.de.gui.fragments.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.bravirio.de.sip.R;

class LastNameWatcher implements TextWatcher {
    int previousLength;
    final ContactFormView nameForm;

    LastNameWatcher(ContactFormView nameForm) {
        this.nameForm = nameForm;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Length of the last-name text before this edit. It marks how many trailing characters of
        // the full name belonged to the old last name.
        previousLength = s.length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        View view = nameForm.activity.getCurrentFocus();
        // Runs only while the last-name field has focus, which keeps the nameField write below
        // from looping back through FullNameWatcher.
        if (view != null && view.getId() == R.id.etNameLast) {
            String wholeName = nameForm.nameField.getText().toString();
            String lastName = nameForm.lastNameField.getText().toString();

            StringBuilder sb = new StringBuilder();

            // Example: full name "Ann Lee" (7) and old last name "Lee" (3) leave 4. The prefix
            // "Ann " is trimmed to "Ann", and typing "Leex" gives "Ann Leex". When nothing
            // precedes the old last name, only the new last name is written.
            int newLength = wholeName.length() - previousLength;
            if (newLength > 0) {
                sb.append(wholeName.substring(0, (wholeName.length() - previousLength)).trim().trim());
                sb.append(" ");
            }
            sb.append(lastName);

            nameForm.nameField.setText(sb.toString());
        }
    }
}
