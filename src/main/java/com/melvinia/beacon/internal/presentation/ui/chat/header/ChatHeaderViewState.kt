/*
 * Holds the serializable state of the chat header, which is its update kind, title, subtitle,
 * agents and assigned agent, along with checks derived from those fields.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.contactform.config.AgentsUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent
import java.io.Serializable

internal data class ChatHeaderViewState(
    val chatHeaderViewStateUpdate: ChatHeaderViewStateUpdate,
    val title: String,
    val subtitle1: String,
    val agents: AgentsUi?,
    val assignedAgent: AssignedAgent?
) : Serializable {

    /**
     * Falls back to an empty string when no agent is assigned, so callers always get a String.
     */
    val assignedAgentName: String
        get() = assignedAgent?.displayName ?: ""

    fun isInvalid() = chatHeaderViewStateUpdate == ChatHeaderViewStateUpdate.INVALID

    val isReady: Boolean
        get() = title.isEmpty() && agents != null && assignedAgent != null
}
