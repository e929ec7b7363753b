package com.melvinia.beacon.internal.presentation.mvi.legacy;

import androidx.lifecycle.l_2;

public interface LegacyActionHandler extends l_2 {

    /**
     * Handles an action given the state to act on.
     */
    void handleAction(final ViewAction action,final ViewState state);
}
