/*
 * Supplies the chat token as a string through a single getter.
 */
package com.melvinia.beacon.chat.local;

public interface ChatTokenProvider {
    String getToken();
}
