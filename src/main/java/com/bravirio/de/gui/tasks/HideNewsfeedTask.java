/*
 * Writes a newsfeed item back through NewsFeedDao and, when a row changed, reloads all news items
 * into SessionContacts. The outcome reaches the handler as APP_NEWSFEED_HIDE_OK or
 * APP_NEWSFEED_HIDE_NOK.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.billing.SessionContacts;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.NewsFeedDao;
import com.bravirio.de.model.Newsfeed;

public class HideNewsfeedTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final Newsfeed newsfeed;
    private final Handler handler;

    public HideNewsfeedTask(Context context, Handler handler, Newsfeed newsfeed) {
        this.context = context;
        this.handler = handler;
        this.newsfeed = newsfeed;
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        try {
            // A null item, an update count of zero or any exception all end as false, and
            // SessionContacts keeps its previous contents.
            if (this.newsfeed != null && NewsFeedDao.updateNewsItem(this.newsfeed, this.context) != 0) {
                SessionContacts.getInstance().setContacts(NewsFeedDao.loadNewsItems(this.context));
                return true;
            }
        } catch (Exception p) {
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (this.handler != null) {
            if (result) {
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.APP_NEWSFEED_HIDE_OK.ordinal()));
            } else {
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.APP_NEWSFEED_HIDE_NOK.ordinal()));
            }
        }
    }
}
