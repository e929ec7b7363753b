/*
 * Defines the contract between the chat screen and its reducer: the actions the screen dispatches,
 * the State it renders and the one-off ChatEffect values it reacts to. State is an immutable data
 * class whose defaults describe a chat not yet loaded, so initial() equals State().
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi

/**
 * What the chat screen asks the ChatReducer to do.
 */
internal sealed class Action {
    data class StartChat(val text: String) : Action()
    data class SendMessage(val text: String) : Action()
    object ReloadChat : Action()
    data class SendAttachmentEvent(val event: AttachmentEvent) : Action()
    data class SendAttachment(val uri: Uri) : Action()
    data class DownloadAttachment(val attachment: AttachmentEvent) : Action()
    data class OpenAttachment(val url: String) : Action()
    object RetrySend : Action()
    object ResetChat : Action()
    object EndChat : Action()
    object ShowHelp : Action()
    /**
     * The header's exit sends this with sendTranscript false. The confirming dialog
     * (ShowEndedDialog) then sends EndChat.
     */
    data class EndChatRequest(val sendTranscript: Boolean) : Action()
}

/**
 * The screen asks for the greeting at AGENTS_LOADED with no rows, allows attachments only at
 * AGENT_ASSIGNED, and disables input at ENDED.
 */
internal enum class ChatStatus {
    INITIAL,
    AGENTS_LOADED,
    MISSING_EMAIL,
    AWAITING_AGENT,
    AGENT_ASSIGNED,
    ENDED
}

/**
 * The chat screen's state: where the chat stands, who is in it and its rows.
 */
internal data class State(
    val status: ChatStatus = ChatStatus.INITIAL,
    val agents: List<BeaconAgent> = emptyList(),
    val assignedAgent: AssignedAgent? = null,
    val attachmentsEnabled: Boolean = false,
    val endState: EndState? = null,
    val events: List<ChatEventUi> = emptyList(),
    val attachmentLimitReached: Boolean = false
) {
    /**
     * Started means an agent is assigned, so a chat that is AWAITING_AGENT after its first message
     * is not started yet.
     */
    fun isStarted() = status == ChatStatus.AGENT_ASSIGNED

    fun isEnded() = status == ChatStatus.ENDED

    /**
     * Why the chat ended, and what the customer may do then.
     */
    sealed class EndState {
        data class UserRequested(val sendTranscript: Boolean) : EndState()
        object AgentEnded : EndState()
        object Timeout : EndState()
        data class Transcript(val allowEmail: Boolean, val allowDownload: Boolean) : EndState()
        /**
         * Only Error makes the ended screen offer ReloadChat. Every other end offers ResetChat for
         * a new chat.
         */
        data class Error(val throwable: Throwable) : EndState()
    }

    companion object {
        fun initial() = State()
    }
}

/**
 * One-off effects for the chat screen.
 */
internal sealed class ChatEffect {
    object FocusOnMessageInput : ChatEffect()
    object ShowEndedDialog : ChatEffect()
    object InvalidEmail : ChatEffect()
}
