/*
 * Downloads the call list, saves it through CallListDao and reloads the stored list into the
 * shared CallHistoryCache. It then reports the downloaded entries, or the error, to an optional
 * Handler. The cache's syncing flag is raised in the constructor and cleared in doInBackground on
 * both success and failure, so it spans the whole sync. A preference marker is set only when
 * saving reports at least one changed record.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.GetCallListRequest;
import com.bravirio.billing.CallHistoryCache;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.CallListDao;
import com.bravirio.de.json.entities.GetCallListEntry;
import com.bravirio.de.network.RequestSender;

import java.util.ArrayList;

public class CallListTask extends AsyncTask<Void, Void, Boolean> {
    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final GetCallListRequest request;
    private final Context context;

    private Exception error;
    private ArrayList<GetCallListEntry> calls;

    public CallListTask(final Handler handler, final GetCallListRequest request, final Context context) {
        this.handler = handler;
        this.request = request;
        this.context = context;

        // Set when the task is created, before execute, so the cache reports syncing even while
        // the task waits to start.
        CallHistoryCache.getInstance().setSyncing(true);
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            request.buildPath();

            final String json = client.sendRequest(context, request, false);

            calls = request.parseResponse(json);

            // Store the entries, then refresh the cache from the stored list
            final int changedRecords = CallListDao.saveCallList(calls, context);

            // The cache receives the full list read back from the database, not just the
            // downloaded entries.
            CallHistoryCache.getInstance().setCalls(CallListDao.loadCallList(context));
            CallHistoryCache.getInstance().setLoaded(true);
            CallHistoryCache.getInstance().setSyncing(false);

            // Only a positive count from saveCallList marks the call list as changed; zero leaves
            // the marker as it was.
            if (changedRecords > 0) {
                AppPreferences.markCallListChanged(context);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            error = e;
            // Clearing the flag here as well keeps the cache from staying in the syncing state
            // after a failed download or save.
            CallHistoryCache.getInstance().setSyncing(false);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        if (result == false) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.CALLLIST_NOK.ordinal(), error));
            }
        } else {
            if (handler != null) {
                // The payload is the downloaded list, not the list reloaded into the cache.
                handler.sendMessage(handler.obtainMessage(EventCode.CALLLIST_OK.ordinal(), calls));
            }
        }
    }
}
