/*
 * Looks up a contact by phone number in the background and hands the result to a required handler
 * as the obj of a LOAD_CONTACT_RESULT message. The constructor validates its arguments and keeps
 * only the application context, so the task holds no reference to the activity. The contact field
 * carries the lookup result from doInBackground to onPostExecute and is sent as returned,
 * including null.
 */
package com.bravirio.de.gui.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.ContactsRepository;
import com.bravirio.de.model.Contact;

import java.util.Objects;

public class LoadContactTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final String phoneNumber;
    private final Handler handler;
    private Contact contact = null;

    public LoadContactTask(Activity activity, String phone, Handler handler) {
        Objects.requireNonNull(activity, "Cannot create LoadContactFromAndroid with an Activity that is NULL!");
        Objects.requireNonNull(handler, "Cannot create LoadContactFromAndroid with an handler that is NULL!");
        // A phone that fails the Helpers.isEmpty check is rejected with a NullPointerException, just like a
        // null activity or handler.
        if (Helpers.isEmpty(phone))
            throw new NullPointerException("Cannot create LoadContactFromAndroid with an phone number that is NULL!");

        this.context = activity.getApplicationContext();
        this.phoneNumber = phone;
        this.handler = handler;
    }

    @Override
    protected Boolean doInBackground(Void[] args) {
        contact = new ContactsRepository(context).getContactByNumber(phoneNumber);
        // The boolean is fixed, and onPostExecute only reads contact.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean unused) {
        super.onPostExecute(unused);
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(EventCode.LOAD_CONTACT_RESULT.ordinal(), contact));
        }
    }
}
