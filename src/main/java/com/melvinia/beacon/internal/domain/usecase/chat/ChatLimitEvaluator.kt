/*
 * Decides whether a chat has hit its cap on image attachments by counting qualifying attachment
 * events in the given list, returning only a two-state result rather than the count.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi

class ChatLimitEvaluator {
    companion object {
        private const val MAX_IMAGE_ATTACHMENTS_PER_CHAT = 20
    }

    sealed class LimitState {
        object Under : LimitState()
        object Reached : LimitState()
    }

    fun checkLimit(chatEvents: List<ChatEventUi>): LimitState {
        // Only attachments with SENT or RECEIVED status that are not system messages count; any
        // other status is skipped.
        val imageAttachmentCount = chatEvents.filterIsInstance<AttachmentEvent>()
            .filter { attachmentEvent ->
                (attachmentEvent.status == ChatEventStatus.RECEIVED ||
                    attachmentEvent.status == ChatEventStatus.SENT) &&
                    !attachmentEvent.isSystemMessage
            }
            .size

        // The cap is inclusive: 19 counted attachments gives Under, 20 gives Reached.
        if (imageAttachmentCount >= MAX_IMAGE_ATTACHMENTS_PER_CHAT) {
            return LimitState.Reached
        }

        return LimitState.Under
    }
}
