/*
 * Defines the one-off header animations the reducer emits beside state, and AnimateAgentLeft
 * carries whether the team list still has agents with images.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

internal sealed class ChatHeaderEvent {
    object AnimateExpand : ChatHeaderEvent()
    object AnimateCollapse : ChatHeaderEvent()
    object AnimateAgentAssigned : ChatHeaderEvent()
    data class AnimateAgentLeft(val hasAgents: Boolean) : ChatHeaderEvent()
    object AnimateEnded : ChatHeaderEvent()
    object AnimateHide : ChatHeaderEvent()
}
