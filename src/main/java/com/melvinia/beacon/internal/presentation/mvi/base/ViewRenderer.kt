/*
 * Defines the two callbacks an MVI view exposes, render for states and reactTo for events, plus
 * binders that subscribe them to LiveData for a lifecycle owner. Both binders cast their generic
 * argument to a concrete chat type, so they accept only a ChatActivity or a ChatHeaderView and
 * throw ClassCastException otherwise.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.LifecycleOwner
import com.melvinia.beacon.core.livedata.EventObserver
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatEffect
import com.melvinia.beacon.internal.presentation.ui.chat.State
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderView

/**
 * Renders view states and reacts to view events; [ViewBinder] wires them to a lifecycle owner.
 */
interface ViewRenderer<ViewAction : Any, ViewState : Any, ViewEvent : Any> {

    fun render(viewState: ViewState)
    fun reactTo(event: ViewEvent)

    object ViewBinder {

        fun <ViewAction : Any, ViewState : Any, ViewEvent : Any> bindToActivity(
            mviView: MviView<ViewAction, ViewState, ViewEvent>,
            owner: LifecycleOwner
        ) {
            val activity = mviView as ChatActivity
            // The reducer is registered as a lifecycle observer before the subscriptions, and
            // LiveData ends those subscriptions on its own when owner is destroyed.
            activity.viewStateHolder.bindLifecycle(owner)

            // The activity's holder carries the chat's states and effects.
            @Suppress("UNCHECKED_CAST")
            val chatView = mviView as MviView<*, State, ChatEffect>
            activity.viewStateHolder.viewStates.observe(
                owner,
                LambdaObserver(RenderFunction(chatView))
            )
            activity.viewStateHolder.viewEvents.observe(
                owner,
                EventObserver(ReactToFunction(chatView))
            )
        }

        fun <ViewAction : Any, ViewState : Any, ViewEvent : Any> bindStates(
            mviView: ViewRenderer<ViewAction, ViewState, ViewEvent>,
            owner: LifecycleOwner
        ) {
            val headerView = mviView as ChatHeaderView

            headerView.store.viewStates.observe(owner, ViewStateObserver(headerView::render))
            headerView.store.viewEvents.observe(owner, EventObserver(headerView::reactTo))
        }
    }
}
