package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.GetPaymentOptionsRequest;
import com.bravirio.billing.PaymentCatalog;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.events.ResultEvent;
import com.bravirio.de.json.entities.GetPaymentOptions;
import com.bravirio.de.network.RequestSender;

import org.greenrobot.eventbus.EventBus;

import java.util.Objects;

/**
 * Reads the payment options from the server and posts the result on the event bus. The given
 * handler is not kept, so no handler message is sent.
 *
 */
public class PaymentOptionsTask extends AsyncTask<Void, Void, Boolean> {

    private final GetPaymentOptionsRequest request;
    private final Handler         handler;
    private final RequestSender   helper = new RequestSender();
    private       Exception       error;
    private       final Context   context;
    private       GetPaymentOptions paymentOptions;
    
    
    /**
     * @param handler Not used.
     */
    public PaymentOptionsTask(final Handler handler, GetPaymentOptionsRequest request, Context context) {
        // A null context fails when the task is created, not later in the background.
        Objects.requireNonNull(context, "context cannot be null");
        this.handler = null;
        this.request = request;
        this.context = context;
        // Raised when the task is created, before execute, and cleared in onPostExecute whatever
        // the result. AccountLoadTask skips its payment-options step while this flag is set.
        PaymentCatalog.getInstance().setOptionsLoading(true);
    }


    @Override
    protected Boolean doInBackground(Void... tmp) {
        // Cleared first and set again only after loadOptions succeeds, so a failed request leaves
        // loaded false.
        PaymentCatalog.getInstance().setOptionsLoaded(false);
        try {
            this.request.buildPath();
            String json = this.helper.sendRequest(this.context, this.request, false);
            paymentOptions = request.parseResponse(json);
            PaymentCatalog.getInstance().loadOptions(this.context, paymentOptions);
            PaymentCatalog.getInstance().setOptionsLoaded(true);
            return true;
        } 
        catch (Exception e) { 
            e.printStackTrace();
            error = e;
        }
        return false;
    }


    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        PaymentCatalog.getInstance().setOptionsLoading(false);
        if (!success) {
        	// The result of stopsLoading does not change what follows. The error is stored and NOK is posted
        	// on every failure.
        	com.bravirio.de.utils.Helpers.stopsLoading(error, context);
        	// save error and notify listeners
        	PaymentCatalog.getInstance().setOptionsError(error);
        	EventBus.getDefault().post(new ResultEvent(ResultEvent.Outcome.NOK));
            if (this.handler != null)
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.GET_PAYMENT_OPTIONS_NOK.ordinal(), this.error));
        }
        else {
            // On success, any error stored by an earlier failed attempt is removed.
            PaymentCatalog.getInstance().setOptionsError(null);
            EventBus.getDefault().post(new ResultEvent(ResultEvent.Outcome.OK));
            if (this.handler != null)
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.GET_PAYMENT_OPTIONS_OK.ordinal(), this.paymentOptions));
        }
    }
}
