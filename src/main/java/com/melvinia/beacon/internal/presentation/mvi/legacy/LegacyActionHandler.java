/*
 * Lifecycle observer that handles a view action given a view state.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy;

import androidx.lifecycle.LifecycleObserver;

public interface LegacyActionHandler extends LifecycleObserver {

    void handleAction(final ViewAction action,final ViewState state);
}
