package com.melvinia.beacon.internal.presentation.ui.conversation

import com.melvinia.beacon.internal.ui.model.ThreadUi

/**
 * A row of the conversation screen: a thread, or the older threads folded into one row.
 */
sealed class ConversationItem {
    data class ThreadItem(val thread: ThreadUi) : ConversationItem()
    data class OlderThreads(val threads: List<ThreadItem>) : ConversationItem()
}
