package com.bravirio.billing;

import com.bravirio.de.model.Newsfeed;

import java.util.ArrayList;

/**
 * Holds a list of feeds during a session.
 * 
 */
public final class SessionContacts {
    // Singleton instance
    private static SessionContacts instance;

    /**
     * Static and false until setReady(true) is called; every caller shares it.
     */
    private static boolean ready;

    private static ArrayList<Newsfeed> contacts;

    private SessionContacts() {
        // Initialize vars
        SessionContacts.contacts = new ArrayList<Newsfeed>();

        // Store instance
        instance = this;
    }

    /**
     * The constructor stores itself as instance, so only the first call creates one.
     */
    public static SessionContacts getInstance() {
        return instance == null ? new SessionContacts() : instance;
    }

    /**
     * @return the contacts
     */
    public ArrayList<Newsfeed> getContacts() {
        // Returns the live list, not a copy; caller edits change the session data.
        return contacts;
    }

    /**
     * @return the ready
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * @param contacts the contacts to set
     */
    public void setContacts(ArrayList<Newsfeed> contacts) {
        SessionContacts.contacts = contacts;
    }

    /**
     * @param ready the ready to set
     */
    public void setReady(boolean ready) {
        SessionContacts.ready = ready;
    }
}
