/*
 * Enumerates feedback reasons, each carrying user-facing text that toString returns instead of the
 * constant name, so string concatenation shows the text.
 */
package com.bravirio.de.core;

public enum FeedbackReason {

    SEND_SMS_ERROR("problems send text messages"),
    MORE_TAB("from the more tab"),
    REGISTRATION("I try to register or login"),
    ACCOUNT_LOCKED("account is locked"),
    REGISTRATION_ACCOUNT_LOCKED("account locked, delete data, re-login"),

    ACCOUNT_CHANGED("Change account settings"),

    BRAVIRIO_INFO("Fonetta info"),
    NODE_CHANGED("Change node");

    private final String text;

    /**
     * @param text User text
     */
    FeedbackReason(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // name() still yields the constant itself, e.g. MORE_TAB.
        return text;
    }
}
