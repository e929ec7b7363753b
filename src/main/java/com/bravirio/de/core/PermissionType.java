/*
 * Permission request kinds, looked up from an integer index by ordinal.
 */
package com.bravirio.de.core;

public enum PermissionType {

    MAKE_CALL_MICRO,
    MAKE_CALL,
    ADD_CONTACT,
    CONTACTS,
    REGISTRATION,
    CALL_PHONE, //5
    WRITE_EXTERNAL_STORAGE, // 6
    EXCEPTION;

    public static PermissionType fromIndex(int index) {
        final PermissionType[] values = PermissionType.values();
        // Indexes 0 to 7 match ordinals; anything else, like 8 or -1, gives EXCEPTION.
        if (index >= 0 && index < values.length) {
            return values[index];
        }
        return EXCEPTION;
    }
}
