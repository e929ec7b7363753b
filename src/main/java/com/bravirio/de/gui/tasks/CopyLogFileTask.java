/*
 * Runs Logger.copyLogFile off the UI thread and passes the String it returns to the handler as the
 * obj of a COPY_LOG_FILE message. A null context is rejected at construction with a
 * NullPointerException, while a null handler only suppresses the report.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.utils.Logger;

import java.util.Objects;

public class CopyLogFileTask extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final Handler handler;

    public CopyLogFileTask(Context context, Handler handler) {
        Objects.requireNonNull(context, "Cannot create CopyLogFile with an Context that is NULL!");
        this.context = context;
        this.handler = handler;
    }

    protected String doInBackground(Void[] params) {
        return Logger.copyLogFile(context);
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(EventCode.COPY_LOG_FILE.ordinal(), result));
        }
    }
}
