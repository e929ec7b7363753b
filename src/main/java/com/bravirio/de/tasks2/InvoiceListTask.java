package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.GetInvoiceListRequest;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.json.entities.GetInvoiceListEntry;
import com.bravirio.de.network.RequestSender;

import java.util.ArrayList;

/**
 * Reads the invoice list from the server. After result is returned sends back one message to the handler whose code
 * depends on the result. Errors can also be passed as values of a message sent to the handler.
 *
 */
public class InvoiceListTask extends AsyncTask<Void, Void, Boolean> {

    private final GetInvoiceListRequest request;
    private final Handler         handler;
    private final RequestSender   helper = new RequestSender();
    private       Exception       error;
    private       final Context   context;
    private       ArrayList<GetInvoiceListEntry> invoices;


    /**
     * @param handler Receives messages when finishes.
     */
    public InvoiceListTask(Context context, final Handler handler, GetInvoiceListRequest request) {
        this.handler = handler;
        this.request = request;
        this.context = context;
    }


    @Override
    protected Boolean doInBackground(Void... tmp) {
        try {
            this.request.buildPath();
            String json = this.helper.sendRequest(this.context, this.request, false);
            invoices = request.parseResponse(json);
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

        if (!success) {
            if (this.handler != null)
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.INVOICE_LIST_NOK.ordinal(), this.error));
        }
        else {
            if (this.handler != null)
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.INVOICE_LIST_OK.ordinal(), invoices));
        }
    }
}
