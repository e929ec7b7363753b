package com.melvinia.beacon.internal.presentation.ui.chat.item

import androidx.recyclerview.widget.DiffUtil
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi

val DIFF_CALLBACK =
    object : DiffUtil.ItemCallback<ChatEventUi>() {
        override fun areItemsTheSame(
            oldEvent: ChatEventUi,
            newEvent: ChatEventUi
        ): Boolean = oldEvent.isSameEvent(newEvent)

        override fun areContentsTheSame(
            oldChatEventUi: ChatEventUi,
            newChatEventUi: ChatEventUi
        ): Boolean {
            // Same id counts as same content. A pending event that arrives as failed is also
            // treated as unchanged, so its row is not rebound.
            return ((oldChatEventUi.id == newChatEventUi.id)
                || (oldChatEventUi.isPending && newChatEventUi.isFailed))
        }
    }
