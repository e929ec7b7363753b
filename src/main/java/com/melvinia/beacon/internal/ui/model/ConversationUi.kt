package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.domain.model.ThreadInfo
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationItem

/**
 * One conversation as shown in the UI, with its threads already mapped into display items.
 */
internal data class ConversationUi(
    val title: String,
    val threadInfo: ThreadInfo,
    val items: List<ConversationItem>,
    /** The reply box opens at once (a draft waits in it) */
    val renderInput: Boolean,
    /** If there are more threads to display */
    val requestThreads: Boolean,
    val linkedArticleIds: Map<String, String>
) : ViewState
