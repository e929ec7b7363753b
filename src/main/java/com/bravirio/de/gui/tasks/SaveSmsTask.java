/*
 * Inserts one SMS through SmsStore on a background thread and stores the returned value in
 * updatedAt. On success, the main thread merges the SMS into PurchaseHistory and posts
 * FinishNotice and FinishSignal, the same pair LoadData posts when its SMS step ends. On failure,
 * the history and the events are left untouched.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.bravirio.billing.PurchaseHistory;
import com.bravirio.de.database.SmsStore;
import com.bravirio.de.events.FinishNotice;
import com.bravirio.de.events.FinishSignal;
import com.bravirio.de.model.Section;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Objects;

public class SaveSmsTask extends AsyncTask<Void, Void, Boolean>
{
    private final Context context;
    private final Section sms;
    
    public SaveSmsTask(Context context, Section sms)
    {
        Objects.requireNonNull(context, "Cannot create SaveSms with an Context that is NULL!");
        this.context = context;
        this.sms = sms;
    }
    
    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean bSuccess;
        try
        {
	        // updatedAt takes the value that insertSms returns.
	        sms.updatedAt = SmsStore.insertSms(context, sms);
            bSuccess = true;
        }
        catch (Exception e)
        {
            // Any exception from the insert counts as a failure, so the SMS is never merged into
            // the history.
            e.printStackTrace();
            bSuccess = false;
        }
        
        return bSuccess;
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
        // The SMS is merged into the history and the events are posted only when the save succeeded.
        super.onPostExecute(result);
        // Boolean.TRUE.equals also treats a null result as failure.
        if (!Boolean.TRUE.equals(result))
        {
            return;
        }

        // Wrapped in a one-element list to pass to mergeEntries.
        ArrayList<Section> sendSms = new ArrayList<Section>();
        sendSms.add(sms);
        PurchaseHistory.getInstance().mergeEntries(sendSms);
        EventBus.getDefault().post(new FinishNotice(FinishNotice.FinishNoticeKind.FINISH));
        EventBus.getDefault().post(new FinishSignal(FinishSignal.FinishSignalKind.FINISH));
    }
}
