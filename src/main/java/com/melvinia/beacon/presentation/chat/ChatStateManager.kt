/*
 * Tracks the chat's lifecycle in two places: a persisted ChatState in ChatCache and a
 * ChatViewState pushed to observers through LiveData. Every transition method writes the store
 * before posting. isStarted and isActive read the store rather than the LiveData, so they reflect
 * the last transition even before observers see it. The LiveData holds no value until the first
 * transition is made.
 */
package com.melvinia.beacon.presentation.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.internal.data.remote.chat.UserApi

class ChatStateManager(private val chatDatastore: ChatCache) {

    companion object {
        /**
         * isActive is true only for these three states; IDLE, INITIAL, MISSING_EMAIL and FINISHED
         * all count as inactive.
         */
        private val ACTIVE_STATES: Array<ChatState> =
            arrayOf(
                ChatState.CREATED,
                ChatState.STARTED,
                ChatState.AWAITING_AGENT
            )
    }

    sealed class ChatViewState {
        object Initial : ChatViewState()
        object MissingEmail : ChatViewState()
        object Created : ChatViewState()
        object AwaitingAgent : ChatViewState()
        data class Started(val agent: UserApi) : ChatViewState()
        data class Finished(val reason: EndReason) : ChatViewState()
        object Idle : ChatViewState()
    }

    enum class ChatState {
        IDLE,
        INITIAL,
        MISSING_EMAIL,
        CREATED,
        AWAITING_AGENT,
        STARTED,
        FINISHED
    }

    enum class EndReason {
        USER_END_CHAT,
        USER_END_CHAT_UNASSIGNED,
        AGENT_END_CHAT,
        STALE_UNASSIGNED,
        STALE_USER_ACTIVITY,
        NOT_FINISHED
    }

    /**
     * postValue may be called from any thread. If several posts happen before the main thread
     * runs, only the last value is delivered.
     */
    private val state = MutableLiveData<ChatViewState>()

    /**
     * Each transition writes the ChatState to chatDatastore first, then hands the matching
     * ChatViewState to state.postValue. Keep the two paired when adding states.
     */
    fun awaitAgent() {
        chatDatastore.setState(ChatState.AWAITING_AGENT)
        state.postValue(ChatViewState.AwaitingAgent)
    }

    /**
     * The end reason is stored alongside FINISHED, and resetToInitial sets it back to
     * NOT_FINISHED.
     */
    fun endChat(reason: EndReason) {
        chatDatastore.setState(ChatState.FINISHED)
        chatDatastore.setEndReason(reason)
        state.postValue(ChatViewState.Finished(reason))
    }

    fun startChat(agent: UserApi) {
        chatDatastore.setState(ChatState.STARTED)
        state.postValue(ChatViewState.Started(agent))
    }

    fun createChat() {
        chatDatastore.setState(ChatState.CREATED)
        state.postValue(ChatViewState.Created)
    }

    fun isStarted(): Boolean = chatDatastore.getChatEvent() == ChatState.STARTED

    fun isActive(): Boolean = ACTIVE_STATES.contains(chatDatastore.getChatEvent())

    fun getState(): LiveData<ChatViewState> = state

    fun resetToInitial() {
        chatDatastore.setState(ChatState.INITIAL)
        chatDatastore.setEndReason(EndReason.NOT_FINISHED)
        state.postValue(ChatViewState.Initial)
    }

    fun requireEmail() {
        chatDatastore.setState(ChatState.MISSING_EMAIL)
        state.postValue(ChatViewState.MissingEmail)
    }

    fun setIdle() {
        chatDatastore.setState(ChatState.IDLE)
        state.postValue(ChatViewState.Idle)
    }
}
