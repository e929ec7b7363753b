/*
 * Turns menu item ids into actions, treating ids as ordinals.
 */
package com.bravirio.de.core;

public enum MenuAction {
    INVITE_FRIENDS, // 0
    SHOW_ALL_CONTACTS,
    SHOW_MENU_DROPDOWN,
    BACK_BUTTON,
    EXCEPTION, // 4
    INFO, // 5
    SEARCH,
    MESSAGE_DETAILS,
    DELETE_CALLLIST,
    SUPPORT,
    LIVE_CHAT, // 10
    ADD_CONTACT,
    ADD_CONTACT_STAR,
    LANGUAGE,
    SEARCH_PACKAGES, // 14
    SEARCH_RATES, // 15
    REFRESH_CALLLIST, //16
    ID_CALL_HISTORY;

    public static MenuAction fromMenuId(int id) {
        final MenuAction[] values = MenuAction.values();
        try{
            // Android's home id is checked first and maps to BACK_BUTTON.
            if (id == android.R.id.home) return BACK_BUTTON;
        } catch(Exception e) {
        }
        // Ids 0 to 17 select by ordinal, so reordering shifts mappings; 18 or negative yields
        // EXCEPTION.
        if (id >= 0 && id < values.length) {
            return values[id];
        }
        return EXCEPTION;
    }
}
