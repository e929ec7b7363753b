/*
 * Creates a contact from the values of a contact form on a background thread and reports the
 * outcome to a Handler. The constructor copies each field value when the task is built, so later
 * edits to the form do not change what is saved. doInBackground then asks ContactsRepository to
 * create the contact, adds it to ContactRegistry on success, and returns an EventCode ordinal.
 * onPostExecute sends that ordinal on the UI thread as the message's what value.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.utils.Helpers;
import com.bravirio.billing.ContactRegistry;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.ContactsRepository;
import com.bravirio.de.gui.fragments.views.ContactFormView;
import com.bravirio.de.model.Contact;

public class AddContactTask extends AsyncTask<Void, Void, Integer> {
    private final Context context;
    private final Handler handler;
    private final byte[] photo;
    private final String name;
    private final String firstName;
    private final String lastName;
    private final String phoneNumber;
    private final ContactFormView.PhoneType phoneType;
    private final String email;
    private final ContactFormView.EmailType emailType;
    private final boolean favorite;

    public AddContactTask(Context context, Handler handler, ContactFormView viewGroup, byte[] photo, boolean favorite) {
        this.context = context;
        this.handler = handler;
        // The photo argument is not used; contacts are always created without a photo.
        this.photo = null;
        // Field text is read here, on the thread that builds the task, because doInBackground runs
        // off the UI thread and must not touch the views.
        this.name = viewGroup.nameField.getText().toString();
        this.firstName = viewGroup.firstNameField.getText().toString();
        this.lastName = viewGroup.lastNameField.getText().toString();
        this.phoneNumber = viewGroup.phoneNumberField.getText().toString();
        this.phoneType = viewGroup.phoneType;
        this.email = viewGroup.emailField.getText().toString();
        this.emailType = viewGroup.emailType;
        this.favorite = favorite;
    }

    @Override
    protected Integer doInBackground(Void[] params) {
        // The repository call comes first, so ContactRegistry only receives a contact the
        // repository has returned.
        Contact contact = new ContactsRepository(context).createContact(context, this.name, this.firstName, this.lastName, this.phoneNumber, this.phoneType, this.email, this.emailType, this.favorite, this.photo);
        int eventCode;
        // The contact goes into ContactRegistry only when it is non-null and its phones pass the
        // Helpers.isEmptyList check. Every other outcome reports 112.
        if (contact != null && !Helpers.isEmptyList(contact.phones)) {
            ContactRegistry.getInstance().addContact(contact);
            eventCode = EventCode.ADD_CONTACT_OK.ordinal();
        } else {
            eventCode = EventCode.ADD_CONTACT_NOK.ordinal();
        }
        return eventCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (handler != null) {
            // With a null handler the outcome is computed but not reported.
            handler.sendMessage(handler.obtainMessage(result));
        }
    }
}
