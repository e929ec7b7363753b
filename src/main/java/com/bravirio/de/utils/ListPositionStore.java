package com.bravirio.de.utils;

import android.content.SharedPreferences;

/**
 * A store to keep track of list positions, like contacts or messages.
 */
public class ListPositionStore {

    /**
     * List types whose positions are stored.
     */
    public enum ListType {
        CONTACT, MESSAGE, LOGS, CALLLIST, INVOICELIST, RATES
    }

    /**
     * These are static, so all callers share the preferences passed to the last init call.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    private ListPositionStore() {
    }

    /**
     * Static getter for the singleton object.
     *
     * @return instance of this class
     */
    public static ListPositionStore getInstance() {
        // The holder class is first loaded here, which creates the instance lazily and exactly
        // once.
        return InstanceHolder.instance;
    }

    /**
     * Returns the position offset value
     *
     * @param listPosition
     * @return the position offset position for a given key
     */
    public int getPositionOffset(ListType listPosition) {
        // Returns 0 before init and for keys never saved.
        if (this.isReady()) {
            switch (listPosition) {
                case CONTACT:
                    return preferences.getInt("CONTACT_POSITION_OFFSET", 0);
                case MESSAGE:
                    return preferences.getInt("MESSAGE_POSITION_OFFSET", 0);
                case LOGS:
                    return preferences.getInt("LOGS_POSITION_OFFSET", 0);
                case CALLLIST:
                    return preferences.getInt("CALLLIST_POSITION_OFFSET", 0);
                case INVOICELIST:
                    return preferences.getInt("INVOICELIST_POSITION_OFFSET", 0);
                case RATES:
                    // The key names are persisted. Renaming one, such as "RATESLIST" for RATES,
                    // loses the positions saved under the old key.
                    return preferences.getInt("RATESLIST_POSITION_OFFSET", 0);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns the position value
     *
     * @param listPosition
     * @return the position for a given key
     */
    public int getPosition(ListType listPosition) {
        if (this.isReady()) {
            switch (listPosition) {
                case CONTACT:
                    return preferences.getInt("CONTACT_POSITION", 0);
                case MESSAGE:
                    return preferences.getInt("MESSAGE_POSITION", 0);
                case LOGS:
                    return preferences.getInt("LOGS_POSITION", 0);
                case CALLLIST:
                    return preferences.getInt("CALLLIST_POSITION", 0);
                case INVOICELIST:
                    return preferences.getInt("INVOICELIST_POSITION", 0);
                case RATES:
                    return preferences.getInt("RATESLIST_POSITION", 0);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Checks if this instance is ready for use by checking if it was initialized.
     *
     * @return <code>True</code> if this store is ready, <code>False</code> otherwise
     */
    public boolean isReady() {

        return preferences != null && editor != null;
    }

    /**
     * Sets all positions to 0.
     */
    public void clearPositions() {
        // Only positions are reset here; saved offsets are kept.
        if (this.isReady()) {
            editor.putInt("CONTACT_POSITION", 0);
            editor.putInt("MESSAGE_POSITION", 0);
            editor.putInt("LOGS_POSITION", 0);
            editor.putInt("CALLLIST_POSITION", 0);
            editor.putInt("INVOICELIST_POSITION", 0);
            editor.putInt("RATESLIST_POSITION", 0);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    /**
     * Initializing the positions preference object.
     *
     * @param sharedPreferences to store and read from
     */
    public void init(SharedPreferences sharedPreferences) {

        // Calling this again switches the store to the new preferences and replaces the editor.
        preferences = sharedPreferences;
        editor = sharedPreferences.edit();
    }

    /**
     * Saves the position and offset for a given key to the {@link SharedPreferences}
     *
     * @param listPosition type to be saved
     * @param position     int position integer value
     * @param offset       int position offset value
     */
    public void savePosition(ListType listPosition, int position, int offset) {
        // Position and offset are written together and committed once. Before init, the call does
        // nothing.
        if (this.isReady()) {
            switch (listPosition) {
                case CONTACT:
                    editor.putInt("CONTACT_POSITION", position);
                    editor.putInt("CONTACT_POSITION_OFFSET", offset);
                    break;
                case MESSAGE:
                    editor.putInt("MESSAGE_POSITION", position);
                    editor.putInt("MESSAGE_POSITION_OFFSET", offset);
                    break;
                case LOGS:
                    editor.putInt("LOGS_POSITION", position);
                    editor.putInt("LOGS_POSITION_OFFSET", offset);
                    break;
                case CALLLIST:
                    editor.putInt("CALLLIST_POSITION", position);
                    editor.putInt("CALLLIST_POSITION_OFFSET", offset);
                    break;
                case INVOICELIST:
                    editor.putInt("INVOICELIST_POSITION", position);
                    editor.putInt("INVOICELIST_POSITION_OFFSET", offset);
                    break;
                case RATES:
                    editor.putInt("RATESLIST_POSITION", position);
                    editor.putInt("RATESLIST_POSITION_OFFSET", offset);
                    break;
                default:
                    break;
            }
            editor.commit();
        }
    }

    /**
     * Instance holder for this singleton class.
     */
    static class InstanceHolder {

        /**
         * The JVM's class initialisation makes this creation thread-safe without locking.
         */
        public static final ListPositionStore instance = new ListPositionStore();
    }
}
