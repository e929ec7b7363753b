/*
 * Deletes call list entries by id in the background and reports OK or NOK to an optional handler.
 * On success the whole call list is reloaded from CallListDao into CallHistoryCache, so the cache
 * matches the stored list rather than being patched entry by entry. A null context throws at
 * construction.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.billing.CallHistoryCache;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.CallListDao;

import java.util.ArrayList;
import java.util.Objects;

public class DeleteCallListEntriesTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final Handler handler;
    private final ArrayList<Long> entryIds;

    public DeleteCallListEntriesTask(Context context, Handler handler, ArrayList<Long> entryIds) {
        Objects.requireNonNull(context, "Cannot create DeleteCallListEntries with an Context that is NULL!");
        this.context = context;
        this.entryIds = entryIds;
        this.handler = handler;
    }

    protected Boolean doInBackground(Void[] params) {
        // Only a positive delete count counts as success. When the DAO reports 0, the cache is
        // left untouched and NOK is sent.
        if (CallListDao.deleteCallListEntries(context, entryIds) > 0) {
            CallHistoryCache.getInstance().setCalls(CallListDao.loadCallList(context));
            return true;
        } else {
            return false;
        }
    }

    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            if (this.handler != null) {
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.CALLLIST_ENTRIES_DELETE_NOK.ordinal()));
            }
        } else if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(EventCode.CALLLIST_ENTRIES_DELETE_OK.ordinal()));
        }
    }
}
