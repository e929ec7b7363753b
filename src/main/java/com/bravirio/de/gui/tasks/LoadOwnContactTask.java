/*
 * Reads the device owner's profile contact from ContactsRepository on a background thread. The
 * contact goes to the optional handler as message 63, or null if the lookup throws. The Bitmap
 * result is always null; onPostExecute sends the contact field instead.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.database.ContactsRepository;
import com.bravirio.de.gui.fragments.views.MainMenuHolder;
import com.bravirio.de.model.Contact;

public class LoadOwnContactTask extends AsyncTask<Void, Void, Bitmap>
{
    private final Context context;
    private final Handler handler;
    private Contact contact;
    
    public LoadOwnContactTask(Context context, 
    		                  Handler handler,
    		                  MainMenuHolder menuHsolder)
    {
        this.context = context;
        this.handler = handler;
    }
    
    @Override
    protected Bitmap doInBackground(Void...voids)
    {
        ContactsRepository repo = new ContactsRepository(context);
        try
        {
            contact = repo.getProfile();
        }
        catch (Exception e)
        {}
        return null;
    }
    
    @Override
    protected void onPostExecute(Bitmap result)
    {
        super.onPostExecute(result);

        if (handler != null)
        {
            int msg;
            // SET_OWN_CONTACT_OK
            msg = 63;
            handler.sendMessage(handler.obtainMessage(msg, contact));
        }
    }
}
