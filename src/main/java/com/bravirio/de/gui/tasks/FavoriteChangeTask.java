/*
 * Pushes a contact's favorite flag to three places in a fixed order:
 * ContactsRepository.setStarred, ContactDao.updateFavorite and ContactRegistry.updateContact. The
 * chain stops at the first step that returns false, and steps that already succeeded are not
 * undone here. Only full success posts a Signal on the default EventBus. The handler, if present,
 * then gets CONTACT_FAVORITE_CHANGED_OK or CONTACT_FAVORITE_CHANGED_NOK.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.billing.ContactRegistry;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.ContactDao;
import com.bravirio.de.database.ContactsRepository;
import com.bravirio.de.events.Signal;
import com.bravirio.de.model.Contact;

import org.greenrobot.eventbus.EventBus;

public class FavoriteChangeTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final Handler handler;
    private final Contact contact;

    public FavoriteChangeTask(Context context, Handler handler, Contact contact) {
        this.context = context;
        this.handler = handler;
        this.contact = contact;
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        if (new ContactsRepository(context).setStarred(contact)) {
            if (new ContactDao(context).updateFavorite(contact)) {
                if (ContactRegistry.getInstance().updateContact(contact)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            // The Signal is posted before the handler message and does not depend on a handler
            // being set.
            EventBus.getDefault().post(new Signal());
        }

        if (handler != null) {
            if (result) {
                handler.sendMessage(handler.obtainMessage(EventCode.CONTACT_FAVORITE_CHANGED_OK.ordinal()));
            } else {
                handler.sendMessage(handler.obtainMessage(EventCode.CONTACT_FAVORITE_CHANGED_NOK.ordinal()));
            }
        }
    }
}
