/*
 * doInBackground calls buildPath, sends the request through RequestSender and parses the reply
 * into a voucher, recording any exception. onPostExecute runs on the UI thread. On failure it
 * sends the handler REDEEM_BONUS_CODE_NOK with the exception. On success it first updates the
 * stored credit from the voucher, then sends REDEEM_BONUS_CODE_OK with the voucher.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.bravirio.de.api.request.RedeemVoucherRequest;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.json.entities.RedeemAVoucher;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.utils.AppUtils;

import java.util.Objects;

/**
 * A task for contacting the backend and redeem a voucher
 */
public class RedeemVoucherTask extends AsyncTask<Void, Void, Boolean> {

    private final RequestSender requestHelper = new RequestSender();
    private final Handler handler;
    private final RedeemVoucherRequest redeemer;
    private Context context;
    private RedeemAVoucher voucher;
    private Exception exception;

    public RedeemVoucherTask(Handler handler, RedeemVoucherRequest redeemer, Context context) {
        super();
        this.context = Objects.requireNonNull(context, "context cannot be null");
        this.handler = handler;
        this.redeemer = redeemer;

    }

    @Override
    protected Boolean doInBackground(Void... params) {

        boolean result = false;
        try {

            // The path is built before sending, since sendRequest uses the request object as
            // configured by this call.
            redeemer.buildPath();
            String response = requestHelper.sendRequest(context, this.redeemer, false);
            voucher = redeemer.parseResponse(response);
            result = true;
        } catch (Exception e) {

            e.printStackTrace();
            this.exception = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean state) {
        super.onPostExecute(state);
        // Messages use the enum ordinal as what and the exception or voucher as obj. A null
        // handler means no one is notified.
        if (state == false) {
            if (handler != null) {
                Message message = handler.obtainMessage(EventCode.REDEEM_BONUS_CODE_NOK.ordinal(), exception);
                handler.sendMessage(message);
            }
        } else {
            // The credit is updated only when the parsed voucher carries a credit value, and
            // before the handler hears of success.
            if (voucher != null && voucher.getCredit() != null)
                AppUtils.updateCredit(context, voucher.getCredit());
            if (handler != null) {
                Message message = handler.obtainMessage(EventCode.REDEEM_BONUS_CODE_OK.ordinal(), voucher);
                handler.sendMessage(message);
            }
        }
    }
}
