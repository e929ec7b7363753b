package com.melvinia.beacon.internal.presentation.ui.chat.model

import com.melvinia.beacon.internal.data.remote.chat.AuthorType

/**
 * The agent (or bot) who answers a chat, as the chat screens show it.
 */
data class AssignedAgent(
    val id: Long,
    val type: AuthorType,
    val displayName: String?,
    val initials: String?,
    val photo: String?
)
