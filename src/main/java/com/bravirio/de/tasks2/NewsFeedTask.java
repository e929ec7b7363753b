/*
 * Fetches news items in the background, saves them through NewsFeedDao and loads the saved items
 * back into the SessionContacts singleton. onPostExecute then either marks SessionContacts ready
 * and sends the parsed list to the optional handler, or sends the caught exception with the NOK
 * code.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.GetNewsItemsRequest;
import com.bravirio.billing.SessionContacts;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.NewsFeedDao;
import com.bravirio.de.json.entities.GetNewsItemsEntry;
import com.bravirio.de.network.RequestSender;

import java.util.ArrayList;

/**
 * Reads news items from the server, saves them, sends the list to the handler and notifies it
 * of the loading result.
 *
 */
public class NewsFeedTask extends AsyncTask<Void, Void, Boolean> {

    private final GetNewsItemsRequest       request;
    private final Handler                   handler;
    private final RequestSender             helper = new RequestSender();
    /**
     * Stays null unless an exception was caught.
     */
    private Exception                       error;
    private final Context                   context;
    /**
     * The OK message carries this parsed list, not the list loaded back from the DAO.
     */
    private       ArrayList< GetNewsItemsEntry > newsItems;
    
    /**
     * @param handler Receives messages when finishes.
     */
    public NewsFeedTask(Handler handler, GetNewsItemsRequest request, Context context) {
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... tmp) {
        try {
            this.request.buildPath();
            String json = this.helper.sendRequest(this.context, this.request, true);
            newsItems = this.request.parseResponse(json);
            // Saving comes before loading, so SessionContacts receives what the DAO returns after
            // this save.
            NewsFeedDao.saveNewsItems(newsItems, this.context);
            SessionContacts.getInstance().setContacts(NewsFeedDao.loadNewsItems(this.context));
            return true;
        } 
        catch (Exception e) { 
            e.printStackTrace(); 
            error = e; 
        }
        // Reached when building, sending, parsing, saving or loading threw.
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {

        super.onPostExecute(success);

        if (!success) {
            if (this.handler != null)
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.APP_NEWSFEED_LOAD_NOK.ordinal(), this.error));
        }
        else {
            // news feed loaded
            SessionContacts.getInstance().setReady(true);
            // setReady has already run, so a handler reading SessionContacts on this message finds
            // it ready.
            if (this.handler != null) 
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.APP_NEWSFEED_LOAD_OK.ordinal(), this.newsItems));
        }
    }
}
