/*
 * Runs one SMS send off the main thread and reports the outcome through a Handler. doInBackground
 * builds the body, sends the request and parses the credit from the reply, keeping either the
 * credit or the exception in fields that onPostExecute reads afterwards on the main thread. The
 * handler gets SEND_SMS_NOK with the exception as its object, or SEND_SMS_OK with the request once
 * any credit has been stored.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.SendSmsRequest;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.json.entities.CreditNew;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.utils.AppUtils;

/**
 * Sends an SMS with POST /account/{id}/messaging/sms; the server debits its cost and answers with
 * the credit left, which is stored before the handler hears of success.
 */
public class VerifyNumberTask extends AsyncTask<Void, Void, Boolean> {
    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final SendSmsRequest request;
    private final Context context;

    private Exception error;
    private CreditNew credit;

    public VerifyNumberTask(final Handler handler, final SendSmsRequest request, final Context context) {
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            // The body is built first because sendRequest sends it; an exception from building,
            // sending or parsing all ends in the catch below.
            request.buildBody();
            credit = request.parseCredit(client.sendRequest(context, request, false));
        } catch (final Exception e) {
            e.printStackTrace();
            error = e;
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        if (result == false) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.SEND_SMS_NOK.ordinal(), error));
            }
        } else {
            // A reply without a credit still counts as success: the stored credit is simply left
            // as it was.
            if (credit != null && credit.getCredit() != null)
                AppUtils.updateCredit(context, credit.getCredit());
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.SEND_SMS_OK.ordinal(), request));
            }
        }
    }
}
