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
            // A row whose event changed (its status, say, from sending to failed or sent) is
            // rebound.
            return oldChatEventUi == newChatEventUi
        }
    }
