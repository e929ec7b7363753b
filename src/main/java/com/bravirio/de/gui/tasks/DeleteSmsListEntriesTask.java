/*
 * Takes a list of Section entries, passes it to SmsStore.saveSmsList and then removes the same
 * entries from PurchaseHistory, all on a background thread. The handler, if given, gets
 * SMS_LIST_ENTRIES_DELETE_OK or SMS_LIST_ENTRIES_DELETE_NOK on the UI thread. A null context
 * throws at construction.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.billing.PurchaseHistory;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.SmsStore;
import com.bravirio.de.model.Section;

import java.util.ArrayList;
import java.util.Objects;

public class DeleteSmsListEntriesTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final Handler handler;
    private final ArrayList<Section> entries;

    public DeleteSmsListEntriesTask(Context context, Handler handler, ArrayList<Section> entries) {
        Objects.requireNonNull(context, "Cannot create DeleteSmsListEntries with an Context that is NULL!");
        this.context = context;
        this.entries = entries;
        this.handler = handler;
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        SmsStore.saveSmsList(context, entries);
        // Storage is written before the in-memory entries are removed, so if saveSmsList throws,
        // this removal is never reached.
        PurchaseHistory.getInstance().removeEntries(entries);
        // Neither call reports failure to this method, so the result is true whenever both return
        // normally.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean pBool) {
        super.onPostExecute(pBool);
        if (!pBool) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.SMS_LIST_ENTRIES_DELETE_NOK.ordinal()));
            }
            return;
        }
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(EventCode.SMS_LIST_ENTRIES_DELETE_OK.ordinal()));
        }
    }
}
