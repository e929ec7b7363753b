package com.bravirio.de.tasks2;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;

import com.bravirio.de.api.request.GetCertsRequest;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.utils.certificates.CertificateStore;

import java.util.List;

/**
 * Reads a list of strings from the server and saves it in the local store. The list is not used
 * by this class, only saved.
 *
 */
public class StringListSaveTask extends AsyncTask<Void, Void, Boolean> {

    private final GetCertsRequest request;
    private final RequestSender   helper = new RequestSender();
    private       Exception       error;
    private       final Context   context;
    private       List<String>    values;

    /**
     * Only the given context and request are held, for the send and the save.
     */
    public StringListSaveTask(ContextWrapper context, GetCertsRequest request) {
        this.request = request;
        this.context = context;
    }


    @Override
    protected Boolean doInBackground(Void... tmp) {
        try {
            this.request.buildPath();
            String json = this.helper.sendRequest(this.context, this.request, false);
            values = this.request.parseResponse(json);
            CertificateStore.saveCertificates(values, this.context);
        } 
        catch (Exception e) { 
            e.printStackTrace(); 
            error = e; 
        }
        return false; // don't call anyone, just save the list
    }
}
