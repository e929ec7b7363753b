/*
 * Defines the inputs the chat header reducer accepts: the view being created, agent lists being
 * loaded or changing, an agent being assigned and the conversation ending.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent

internal sealed class ChatHeaderAction {
    object ViewCreated : ChatHeaderAction()
    data class AgentsLoaded(val agents: List<BeaconAgent>) : ChatHeaderAction()
    data class AgentAssigned(val agent: AssignedAgent) : ChatHeaderAction()
    data class AgentLeft(val agents: List<BeaconAgent>) : ChatHeaderAction()
    object ConversationEnded : ChatHeaderAction()

    /**
     * The object subtypes have no generated toString, so they print their simple class name, for
     * example ViewCreated.
     */
    override fun toString() = this::class.java.simpleName
}
