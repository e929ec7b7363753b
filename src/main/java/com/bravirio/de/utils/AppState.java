package com.bravirio.de.utils;

/**
 * Process-wide state of the app that is kept in memory only.
 */
public class AppState {

    /**
     * The mode the app runs in; 0 until something sets it.
     */
    public static int mode;
}
