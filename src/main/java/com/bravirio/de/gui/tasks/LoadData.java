/*
 * Runs a four-step background load. It preloads contacts from the local store, rebuilds the
 * contact registry from the phonebook and saves it back, fetches new call-list entries when a
 * network is available and registration is not needed, and builds the SMS history. The shared
 * singletons ContactRegistry, CallHistoryCache and PurchaseHistory are first marked not loaded,
 * and each is marked loaded as its step ends. After each step, publishProgress passes the step
 * number to onProgressUpdate, which posts that step's EventBus events on the main thread. The task
 * ends by setting LoadDataManager's state to FINISH so that another load can start.
 */
package com.bravirio.de.gui.tasks;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.api.request.GetCallListRequest;
import com.bravirio.billing.CallHistoryCache;
import com.bravirio.billing.ContactRegistry;
import com.bravirio.billing.PaymentCatalog;
import com.bravirio.billing.PurchaseHistory;
import com.bravirio.billing.SessionContacts;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.database.CallListDao;
import com.bravirio.de.database.ContactDao;
import com.bravirio.de.database.ContactsRepository;
import com.bravirio.de.database.SmsStore;
import com.bravirio.de.database.helper.AppDatabaseHelper;
import com.bravirio.de.events.FinishEvent;
import com.bravirio.de.events.FinishNotice;
import com.bravirio.de.events.FinishRequest;
import com.bravirio.de.events.FinishSignal;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.model.Section;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.receiver.WidgetProviderLarge;
import com.bravirio.de.utils.AppUtils;

import androidx.collection.SparseArrayCompat;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
* Loads the contacts, the call list and the SMS history.
*/

public class LoadData extends AsyncTask<Void, Integer, Void>
{
	private static final String TAG = LoadData.class.getName();
	
    private final Context context;
    
    /**
     * The step just finished; each publishProgress hands it to onProgressUpdate, so a later step
     * reached meanwhile on the background thread does not replace the events of this one.
     */
    private int step;

    /**
     * The context is stored as given and is later used on both the background thread and the main
     * thread.
     */
    public LoadData(Context context)
    {
        Objects.requireNonNull(context, "Cannot create LoadData with context that is NULL!");
        this.context = context;
    }
    
    @Override
    protected Void doInBackground(Void... args)
    {
    	PaymentCatalog.getInstance();
        
    	// The flags are reset before any work, so readers see the data as not ready until each
    	// step sets them again; syncing stays true until the call-list step ends.
    	SessionContacts.getInstance().setReady(false);
    	ContactRegistry.getInstance().setLoaded(false);
    	PurchaseHistory.getInstance().setHistoryLoaded(false);

    	CallHistoryCache.getInstance().setLoaded(false);
    	CallHistoryCache.getInstance().setSyncing(true);
        
        // Load the app preferences
        if (!AppPreferences.loaded)
            AppPreferences.loadPreferences(context);
        
        RequestSender requestSender = new RequestSender();
        
        ContactDao contactsDao = new ContactDao(context);
        
        ContactsRepository repo = new ContactsRepository(context);
        
        // Preload the contacts from the local cache.
        ContactRegistry.getInstance().replaceContacts(contactsDao.loadContacts());
        // When the cached contacts are not empty, they are marked loaded at once, so the UI can
        // show them before the phonebook has been read.
        if (ContactRegistry.getInstance().listContacts(false).size() > 0)
        {
            ContactRegistry.getInstance().setLoaded(true);
        }

        // Get the registered phonebook contacts.
        step = 1;
        publishProgress(step);

        ContactRegistry contactRegistry = ContactRegistry.getInstance();
        // Each contact gets a hash of its sortName and matched numbers, which drops repeats. With
        // sortName null and one number "1" ("1".hashCode() is 49), the hash is 31, then 31*31+49 =
        // 1010. A later contact with the same name and the same numbers in the same order is
        // skipped.
        ArrayList<Integer> hashes = new ArrayList<Integer>();
        // Keyed by contact type. SparseArrayCompat.append falls back to put when a key is not
        // above the last one, so a later contact with the same type replaces the earlier one.
        SparseArrayCompat<Contact> iContactList = new SparseArrayCompat<Contact>(10);
        try
		{
			ArrayList<PhoneNumber> aNumbers = repo.getPhoneEntries();
			ArrayList<Contact> acList = repo.getAllContacts();
			if (Helpers.isNotEmptyList( acList ) && Helpers.isNotEmptyList(aNumbers))
			{
        		int nHash;
				for (Contact cContact : acList)
				{
					// Skips null contacts and any whose type fails Helpers.isNonNegative.
					if (cContact == null || !Helpers.isNonNegative(cContact.type))
						continue;
					
		            nHash = 31 + ((cContact.sortName == null) ? 0 : cContact.sortName.hashCode());
					
					// Every phone entry is scanned for every contact, and only numbers whose kind
					// equals the contact's type are attached.
					for (PhoneNumber cContactNr : aNumbers)
					{
						if (cContactNr == null)
							continue;
						if (cContactNr.kind != cContact.type)
							continue;
						if (Helpers.isNotEmpty(cContact.sortName))
						{
							cContactNr.extension = cContact.sortName;
						}
						cContact.addPhoneNumber(cContactNr);
						
						nHash = nHash * 31 + ((cContactNr.number == null) ? 0 : cContactNr.number.hashCode());
					}
		            // A contact is kept only if its hash is new and it has at least one phone.
		            if (!hashes.contains(nHash) && 
		            	Helpers.isNotEmptyList(cContact.phones) )
		            {
		                iContactList.append(cContact.type, cContact);
		                hashes.add(nHash);
		            }
				}
			}
		}
		catch (Exception e)
		{
			// An exception ends the scan. Contacts collected up to that point still replace the
			// registry below, which may leave it empty.
			e.printStackTrace();
		}
		
		// Replaces the cached preload with the phonebook result.
		contactRegistry.replaceContacts(iContactList);
        
        // Set the contacts as loaded.
        ContactRegistry.getInstance().setLoaded(true);
        
        // Update the progress.
        step = 2;
        publishProgress(step);
        
        // Update DB contacts
        new AppDatabaseHelper(context, "bravirio_db", 6).clearTables();
        contactsDao.saveContacts(ContactRegistry.getInstance().getContacts());
        
        // Load the call list, if a network connection is available
        if (AppUtils.isNetworkConnected(context) && !AppPreferences.needsRegistration() )
        {
    	    try
    	    {
                GetCallListRequest request = new GetCallListRequest(context);
                request.sinceTimestamp = AppPreferences.getLastCallListRequestTimestamp();
                request.buildPath();
                String strResponse = requestSender.sendRequest(context, request, false);
                // The parsed response is stored first. The cache is then reloaded from the store,
                // so it holds every stored entry and not just this response.
                int iInsertedEntries = CallListDao.saveCallList(request.parseResponse(strResponse), context);
                
	            CallHistoryCache.getInstance().setCalls(CallListDao.loadCallList(context));
	            
	            CallHistoryCache.getInstance().setLoaded(true);
                
                // The request timestamp advances only when something was inserted, so a fetch that
                // adds nothing repeats the same since value next time. An exception in this block
                // leaves the cache unloaded and the timestamp unchanged.
                if (iInsertedEntries > 0)
                {
                    AppPreferences.updateCallListRequestTimestamp(context);
                }
    	    }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    	
		// Reached whether or not the fetch ran or threw, so syncing is always cleared.
		CallHistoryCache.getInstance().setSyncing(false);
        
        // Update the progress.
        step = 3;
        publishProgress(step);
        
        // Load the SMS history.
	    PurchaseHistory purchaseHistory = PurchaseHistory.getInstance();
	    // Only conversations with at least one non-deleted section are kept, and they keep the
	    // store's key order.
	    LinkedHashMap<String, ArrayList<Section>> visibleHist = new LinkedHashMap<String, ArrayList<Section>>();
        // Read the SMS
        LinkedHashMap<String, ArrayList<Section>> mSms = SmsStore.getSmsByNumber(context);
        for (String sKey : mSms.keySet())
        {
        	ArrayList<Section> aSms = mSms.get(sKey);
        	if (Helpers.isEmptyList(aSms))
        		continue;
        	ArrayList<Section> aContactSms = new ArrayList<Section>();
        	for (Section sSms : aSms)
        	{
        		if (sSms.deleted)
        			continue;
        		aContactSms.add(sSms);
        	}
            if (Helpers.isNotEmptyList(aContactSms))
            	visibleHist.put(sKey, aContactSms);
        }
        // Reverse the order of the conversations.
        LinkedHashMap<String, ArrayList<Section>> mapOrdered = new LinkedHashMap<String, ArrayList<Section>>();
        // LinkedHashMap keeps insertion order, so copying keys from last to first reverses it:
        // keys A, B, C become C, B, A.
        ArrayList<String> keys = new ArrayList<String>(visibleHist.keySet());
        for (int n = keys.size(); --n >= 0;) {
        	mapOrdered.put(keys.get(n), visibleHist.get(keys.get(n)));
        }
        purchaseHistory.setHistory(mapOrdered);
        PurchaseHistory.getInstance().setHistoryLoaded(true);
        
        // Update the progress.
        step = 4;
        publishProgress(step);
        
        // Reopens LoadDataManager.startLoadData for a new task. This is set on the background
        // thread, possibly before the step-4 events are delivered.
        LoadDataManager.Holder.INSTANCE.state = LoadDataManager.State.FINISH;
        
        return null;
    }
    
    /**
     * Runs on the main thread. The registry check in step 1 reads its contents at delivery time,
     * which may already include later steps' changes.
     */
    @Override
    protected void onProgressUpdate(Integer...args)
    {
    	FinishRequest.FinishRequestKind kind = FinishRequest.FinishRequestKind.FINISH;
        switch (args[0])
        {
            case 1:
                // Explicit broadcast to WidgetProviderLarge with the widget update action, so the
                // widget can refresh from the loaded contacts.
                Intent intent = new Intent(context, WidgetProviderLarge.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                context.sendBroadcast(intent);
                if (ContactRegistry.getInstance().listContacts(false).size() > 0)
                {
                    EventBus.getDefault().post(new FinishRequest(kind));
                }
                break;
                
            // Unlike step 1, this post does not depend on the registry being non-empty.
            case 2:
                EventBus.getDefault().post(new FinishRequest(kind));
                break;
                
            case 3:
                EventBus.getDefault().post(new FinishEvent(FinishEvent.FinishKind.FINISH));
                break;
                
            // The same pair of events that SaveSmsTask posts after merging a saved SMS.
            case 4:
            	EventBus.getDefault().post(new FinishNotice(FinishNotice.FinishNoticeKind.FINISH));
            	EventBus.getDefault().post( new FinishSignal(FinishSignal.FinishSignalKind.FINISH) );
            	break;
        }
    }
}
