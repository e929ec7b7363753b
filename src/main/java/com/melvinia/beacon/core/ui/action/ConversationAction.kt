/*
 * Actions the conversation screen sends to its reducer. Each one carries the conversation or
 * thread it acts on, except Refresh, which carries nothing.
 */
package com.melvinia.beacon.core.ui.action

import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

/**
 * What the conversation screen asks of its reducer.
 */
sealed class ConversationAction : ViewAction {
    data class LoadConversation(val conversationId: String) : ConversationAction()
    /**
     * page is passed through as the page of threads to request.
     */
    data class LoadThreads(val conversationId: String, val page: Int) : ConversationAction()
    data class MarkThreadAsRead(val threadId: String) : ConversationAction()
    object Refresh : ConversationAction()
    data class DownloadAttachment(val threadId: String, val attachment: BeaconAttachment) : ConversationAction()
    data class OpenLink(val threadId: String, val links: Map<String, String>) : ConversationAction()
}
