/*
 * Abstract contract for a view model that takes actions through dispatch, exposes view state and
 * Event-wrapped view events as q values, and is bound to a view of type m_2.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy;

import androidx.lifecycle.B;
import androidx.lifecycle.m_2;
import androidx.lifecycle.q;

import com.melvinia.beacon.core.livedata.Event;

/**
 * A ViewModel for displaying data and dispatching actions
 */
public abstract class LegacyMviViewModel extends B {

    public abstract void dispatch(ViewAction viewAction);

    public abstract q<ViewState> getViewState();

    public abstract q<Event<ViewEvent>> getEvents();

    public abstract void bindView(m_2 view);
}
