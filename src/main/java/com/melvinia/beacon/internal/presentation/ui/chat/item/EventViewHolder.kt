/*
 * View holder for event items, whose containerView is the row the bubble stylers search.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.View
import com.melvinia.beacon.internal.presentation.ui.chat.model.EventItem
import kotlinx.android.extensions.LayoutContainer

internal class EventViewHolder(override val containerView: View) :
    ChatViewHolder<EventItem>(containerView), LayoutContainer
