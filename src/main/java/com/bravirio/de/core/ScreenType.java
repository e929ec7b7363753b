/*
 * Screen kinds, resolved from an integer index by ordinal position.
 */
package com.bravirio.de.core;

public enum ScreenType {
    MAINPAGER, // 0
    REGISTRATION,
    PURCHASE_WEBVIEW,
    CREDITCARD_NETSWIPE,
    EXCEPTION, // 4
    PURCHASE_TAPJOY, // 5
    DIALPAD,
    REGISTRATION_INTRO,
    PURCHASE_WEBVIEW_PAYPAL,
    SETTINGS, // 9
    APP_SETTINGS; // 10

    public static ScreenType fromIndex(int index) {
        final ScreenType[] values = ScreenType.values();
        // Valid indexes are 0 to 10; index 4 lands on EXCEPTION, as does 11 or any negative value.
        if (index >= 0 && index < values.length) {
            return values[index];
        }
        return EXCEPTION;
    }
}
