/*
 * Wraps one call to UpdateDialogs.showUpdateDialog for the given AccountLocked screen as a
 * Runnable; AppPreferences.shouldForceUpdate() is read when run executes, not when the runnable is
 * built.
 */
package com.bravirio.de.gui.fragments.activities;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.utils.UpdateDialogs;

class LockedAccountRunnable implements Runnable {
    final AccountLocked accountLocked;

    LockedAccountRunnable(AccountLocked accountLocked) {
        this.accountLocked = accountLocked;
    }

    @Override
    public void run() {
        UpdateDialogs.showUpdateDialog(accountLocked, AppPreferences.shouldForceUpdate());
    }
}
