/*
 * Maps stored ordinals to constants: fromIndex(i) returns values()[i], or EXCEPTION when i is out
 * of range, so reordering constants changes what stored indices decode to.
 */
package com.bravirio.de.core;

public enum FinishAction {
    DUMMY, FINISH_APP, RESTART_MAINPAGER, FINISH_PURCHASE_WEBVIEW_OK, FINISH_PURCHASE_WEBVIEW_NOK, FINISH_PURCHASE_WEBVIEW_CANCEL, FINISH_PURCHASE_TAPJOY, FINISH_NETSWIPE_OK, FINISH_NETSWIPE_NOK, EXCEPTION, FINISH_INTRO;

    public static FinishAction fromIndex(int i) {
        FinishAction[] values = values();
        return (i < 0 || i >= values.length) ? EXCEPTION : values[i];
    }
}
