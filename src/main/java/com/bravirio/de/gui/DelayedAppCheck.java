/*
 * Runnable that shows the update dialog when run; Main.onResume posts it 2000 ms later, and the
 * forced flag is read only at run time.
 */
package com.bravirio.de.gui;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.utils.UpdateDialogs;

class DelayedAppCheck implements Runnable {
    final Main activity;

    DelayedAppCheck(Main activity) {
        this.activity = activity;

    }

    @Override
    public void run() {
        UpdateDialogs.showUpdateDialog(this.activity, AppPreferences.shouldForceUpdate());
    }
}
