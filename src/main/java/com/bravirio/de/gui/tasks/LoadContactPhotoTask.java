/*
 * Loads a contact photo for a phone number off the UI thread and sets it on the given ImageView
 * after passing it through AvatarBitmaps.makeCircular. The contact is found through
 * ContactRegistry when that is loaded; otherwise its id comes from ContactStore.
 * ContactsRepository then reads the photo in the requested size. A missing piece or any exception
 * yields no bitmap, and the ImageView is left unchanged.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bravirio.de.utils.Helpers;
import com.bravirio.billing.ContactRegistry;
import com.bravirio.de.database.ContactStore;
import com.bravirio.de.database.ContactsRepository;
import com.bravirio.de.model.Contact;
import com.bravirio.de.utils.AvatarBitmaps;

public class LoadContactPhotoTask extends AsyncTask<Void, Void, Bitmap> {
    private final Context context;
    private final String phoneNumber;
    /**
     * Passed through to getContactPhoto to choose the photo size.
     */
    private final boolean largeImage;
    private final ImageView imageView;

    public LoadContactPhotoTask(Context context, ImageView imageView, String phone, boolean large) {
        this.context = context;
        this.phoneNumber = phone;
        this.largeImage = large;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void[] args) {
        ContactsRepository repository = new ContactsRepository(context);
        Bitmap contactPhoto = null;
        try {
            if (Helpers.isNotEmpty(phoneNumber)) {
                int contactId = 0;
                Contact contact = null;
                // Use the cached contacts when loaded, otherwise look the id up directly.
                if (ContactRegistry.getInstance().isLoaded()) {
                    contact = ContactRegistry.getInstance().findContactByNumber(phoneNumber);
                } else {
                    contactId = ContactStore.findContactId(context, phoneNumber);
                }
                // When the registry is loaded but has no contact for the number, contactId is
                // still 0 and no photo is read, because ContactStore is only consulted while the
                // registry is not loaded.
                if (contact != null) {
                    // For a registry contact, its type field is what is passed as the photo lookup
                    // key.
                    contactPhoto = repository.getContactPhoto(contact.type, largeImage);
                } else if (contactId > 0) {
                    contactPhoto = repository.getContactPhoto(contactId, largeImage);
                }
            }
        } catch (Exception exception) {
        }
        return contactPhoto;
    }

    @Override
    protected void onPostExecute(Bitmap contactPhoto) {
        super.onPostExecute(contactPhoto);
        // A null result keeps whatever the ImageView already shows.
        if (contactPhoto != null) {
            imageView.setImageBitmap(AvatarBitmaps.makeCircular(contactPhoto));
        }
    }
}
