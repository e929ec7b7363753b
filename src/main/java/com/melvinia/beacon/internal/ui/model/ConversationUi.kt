package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.domain.model.ThreadInfo
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationItem

/**
 * One conversation as shown in the UI, with its threads already mapped into display items.
 */
internal data class ConversationUi(
    val subject: String,
    val threadInfo: ThreadInfo,
    val threads: List<ConversationItem>,
    val hasDraft: Boolean,
    /** If there are more threads to display */
    val hasMoreThreads: Boolean,
    val linkedArticleIds: Map<String, String>
)
