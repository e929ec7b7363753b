/*
 * Singleton cache of call-history entries plus two status flags, all held in static fields that
 * every instance shares. getInstance creates the object on first use, and the constructor puts an
 * empty LinkedHashMap in place. Other code fills the map through setCalls and reads it through
 * getCalls. findCallLogs walks the map in its iteration order and builds up to three RecordInfo
 * entries for a contact.
 */
package com.bravirio.billing;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.ListItem;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.model.RecordInfo;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Cache for caller history
 * 
 */
public final class CallHistoryCache {
    // Singleton instance
    private static CallHistoryCache instance;

    private static boolean loaded;
    private static boolean syncing;

    /**
     * Keyed by Long; the map's iteration order decides which three records findCallLogs returns
     * first.
     */
    private static LinkedHashMap<Long, ListItem> calls;

    private CallHistoryCache() {
        // Initialize
        CallHistoryCache.calls = new LinkedHashMap<Long, ListItem>();

        // Store instance
        instance = this;
    }

    /**
     * The constructor stores itself in instance, so only the first call creates an object and
     * resets calls.
     */
    public static CallHistoryCache getInstance() {
        return instance == null ? new CallHistoryCache() : instance;
    }

    /**
     * @return the calls
     */
    public LinkedHashMap<Long, ListItem> getCalls() {
        // Returns the stored map itself, so callers that change it change the cache.
        return calls;
    }

    public int getCallCount() {
        return calls.size();
    }

    // Collects at most three call records that belong to the given contact
    public ArrayList<RecordInfo> findCallLogs(Contact contact) {
        ArrayList<RecordInfo> callLogs = new ArrayList<RecordInfo>();

        // A null contact or one without phones yields an empty list, not null.
        if (contact == null || !Helpers.isNotEmptyList(contact.phones)) {
            return callLogs;
        }
        for (Long key : calls.keySet()) {
            ListItem item = calls.get(key);
            // An entry belongs to the contact when its selectedIndex equals contact.type; negative
            // indexes never match.
            if (item.selectedIndex >= 0 && item.selectedIndex == contact.type) {
                if (Helpers.isNotEmpty(item.subtitle) && item.subtitle.equalsIgnoreCase("call")) {
                    RecordInfo r = new RecordInfo();
                    // The entry's title is parsed as an ISO date-time into epoch milliseconds.
                    r.timestamp = AppUtils.parseIsoToMillis(item.title);
                    r.count = 2;
                    // sectionName is formatted and then compared with each phone's number field;
                    // the first equal phone supplies its rawNumber as the label.
                    String e164Number = PhoneNumberUtils.formatNumberDefault(item.sectionName);
                    Iterator<PhoneNumber> it = contact.phones.iterator();
                    while (it.hasNext()) {
                        PhoneNumber pN = it.next();
                        if (Helpers.equal(pN.number, e164Number)) {
                            r.label = pN.rawNumber;
                            break;
                        }
                    }
                    // Only records that received a non-empty label are kept.
                    if (Helpers.isNotEmpty(r.label)) {
                        callLogs.add(r);
                    }
                    // Stops as soon as three records are collected.
                    if (callLogs.size() >= 3) {
                        break;
                    }
                }
            }
        }
        return callLogs;
    }

    /**
     * @return the loaded
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * @return the syncing
     */
    public boolean isSyncing() {
        return syncing;
    }

    /**
     * @param calls the calls to set
     */
    public void setCalls(LinkedHashMap<Long, ListItem> calls) {
        // Replaces the shared map; later getCalls and findCallLogs calls on any instance use this
        // one.
        CallHistoryCache.calls = calls;
    }

    /**
     * @param loaded the loaded to set
     */
    public void setLoaded(boolean loaded) {
        CallHistoryCache.loaded = loaded;
    }

    /**
     * @param syncing the syncing to set
     */
    public void setSyncing(boolean syncing) {
        CallHistoryCache.syncing = syncing;
    }
}
