/*
 * Turns chat header actions into a new view state and, where the header should move, a one-off
 * animation event. Each branch compares against the previous state and posts nothing when nothing
 * changed. The chatHeaderViewStateUpdate field records which kind of change happened, so the view
 * can redraw only those parts. Team title and subtitle come from the StringResolver each time they
 * are posted.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.internal.domain.model.toAgentsUi
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.mvi.base.BaseCustomViewStateReducer

internal class ChatHeaderReducer(private val stringResolver: StringResolver) : BaseCustomViewStateReducer<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>() {

    /**
     * This is a getter, so each read builds a fresh state marked INVALID, with empty texts and no
     * agents.
     */
    override val initialState get() = ChatHeaderViewState(
        chatHeaderViewStateUpdate = ChatHeaderViewStateUpdate.INVALID,
        title = "",
        subtitle1 = "",
        agents = null,
        assignedAgent = null
    )

    override fun reduce(action: ChatHeaderAction, previousState: ChatHeaderViewState) {
        when (action) {
            is ChatHeaderAction.AgentsLoaded -> {
                // This converts the domain agents to their UI form before comparing, so the
                // comparison uses the UI list's equality.
                val agents = action.agents.toAgentsUi()
                // An unchanged agent list posts nothing, so repeated loads neither re-render nor
                // re-animate the header; after an end, a chat going on shows the team again.
                if (previousState.agents != agents || previousState.chatHeaderViewStateUpdate == ChatHeaderViewStateUpdate.ENDED) {
                    postState(previousState.copy(chatHeaderViewStateUpdate = ChatHeaderViewStateUpdate.AGENTS,
                            title = stringResolver.getTeamTitle(),
                            subtitle1 = stringResolver.getTeamSubtitle(),
                            agents = agents))

                    // While an agent is assigned, the header stays in its assigned layout, so a
                    // team update changes texts and avatars but starts no animation. An agent list
                    // with at least one image expands the header, and one with no images collapses
                    // it.
                    if (previousState.assignedAgent == null) {
                        postEvent(if (agents.itemsWithImage.isNotEmpty()) ChatHeaderEvent.AnimateExpand else ChatHeaderEvent.AnimateCollapse)
                    }
                }
            }

            is ChatHeaderAction.AgentAssigned -> {
                // Reassigning the same agent is ignored, so the assign animation does not run
                // twice.
                if (previousState.assignedAgent != action.agent) {
                    postState(previousState.copy(chatHeaderViewStateUpdate = ChatHeaderViewStateUpdate.AGENT_ASSIGNED,
                            assignedAgent = action.agent))
                    postEvent(ChatHeaderEvent.AnimateAgentAssigned)
                }
            }

            is ChatHeaderAction.AgentLeft -> {
                // AgentLeft without an assigned agent does nothing, so the header cannot fall back
                // to the team layout twice.
                if (previousState.assignedAgent != null) {
                    val agents = action.agents.toAgentsUi()
                    // The flag tells the presenter whether any avatars remain to show after the
                    // agent leaves.
                    val hasTeamMembers = agents.itemsWithImage.isNotEmpty()
                    postState(previousState.copy(chatHeaderViewStateUpdate = ChatHeaderViewStateUpdate.AGENT_LEFT,
                            title = stringResolver.getTeamTitle(),
                            subtitle1 = stringResolver.getTeamSubtitle(),
                            agents = agents,
                            assignedAgent = null))
                    postEvent(ChatHeaderEvent.AnimateAgentLeft(hasTeamMembers))
                }
            }

            is ChatHeaderAction.ConversationEnded -> {
                // Only the title changes here, so the subtitle, agents and assigned agent from the
                // previous state stay as they were.
                postState(previousState.copy(
                        chatHeaderViewStateUpdate = ChatHeaderViewStateUpdate.ENDED,
                        title = stringResolver.getConversationEnded()))
                postEvent(ChatHeaderEvent.AnimateEnded)
            }

            is ChatHeaderAction.ViewCreated -> {
                // ViewCreated posts no state, only the hide animation.
                postEvent(ChatHeaderEvent.AnimateHide)
            }
        }
    }
}
