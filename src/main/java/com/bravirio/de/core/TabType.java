/*
 * Tab kinds; EXCEPTION comes last, so its ordinal is 5.
 */
package com.bravirio.de.core;

public enum TabType {
    FAVORITS, // 0
    CONTACTS,
    MESSAGES,
    PURCHASE,
    SETTINGS, // 4
    EXCEPTION; // 5
}
