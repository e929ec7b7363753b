/*
 * Turns chat screen actions into background use-case calls, and folds their results, the stored
 * chat events and the chat state manager's states into one screen State. Actions arrive through
 * reduce, and work runs on the IO context in a supervised scope. Results come back through
 * postState or postEvent, switching to the UI context where a coroutine posts. The owner's
 * lifecycle drives setup: onCreate loads the cached chat once, and onStart subscribes the
 * event-list and state observers, restarts sync for an active chat and clears the chat
 * notification. Ends from several sources meet in handleEndedEvent, which ignores them once the
 * state has ended.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.local.ChatEventMapper
import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.presentation.chat.ChatStateManager
import com.melvinia.beacon.presentation.chat.HelpBot
import com.melvinia.beacon.attachment.download.AttachmentDownloadUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.ChatLimitEvaluator
import com.melvinia.beacon.internal.domain.usecase.chat.ChatNotificationCanceller
import com.melvinia.beacon.internal.domain.usecase.chat.ChatValidateEmailUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.CreateChatUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.CustomerTypingUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.HelpBotTypingUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.InitChatUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.RemoveChatDataUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.SendAttachmentUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.SendChatMessageUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.UserEndsChatUseCase
import com.melvinia.beacon.core.livedata.Event
import com.melvinia.beacon.core.livedata.EventObserver
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.base.BaseViewStateReducer
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.internal.presentation.ui.message.BeaconThumbnail
import com.melvinia.beacon.internal.presentation.ui.message.HSThumbnail
import document.picker.model.data.Document
import timber.log.Timber
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * uiContext and ioContext default to Main and IO; every launch below runs on ioContext and
 * switches to uiContext only where the coroutine itself posts.
 */
@Suppress("EXPERIMENTAL_API_USAGE", "FunctionName")
internal class ChatReducer(

    // State
    private val chatState: ChatStateManager,
    private val beaconDatastore: BeaconDatastore,
    private val helpBot: HelpBot,

    // Repositories
    private val chatEventRepository: ChatEventRepository,

    // Mappers
    private val mapper: ChatEventMapper,

    // Synchronization
    private val chatEventSynchronizerService: ChatEventSynchronizerService,

    // Use Cases
    private val createChatUseCase: CreateChatUseCase,
    private val initChatUseCase: InitChatUseCase,
    private val sendChatMessageUseCase: SendChatMessageUseCase,
    private val sendAttachmentUseCase: SendAttachmentUseCase,
    private val removeChatDataUseCase: RemoveChatDataUseCase,
    private val userEndsChatUseCase: UserEndsChatUseCase,
    private val customerTypingUseCase: CustomerTypingUseCase,
    private val helpBotTypingUseCase: HelpBotTypingUseCase,
    private val chatValidateEmailUseCase: ChatValidateEmailUseCase,

    // Others
    private val chatErrorHandler: ChatErrorHandler,
    private val attachmentHelper: AttachmentHelper,
    private val downloadAttachmentUseCase: AttachmentDownloadUseCase,
    private val checkMaxAttachmentsUseCase: ChatLimitEvaluator,
    private val clearChatNotificationUseCase: ChatNotificationCanceller,

    // Coroutine Dispatchers
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseViewStateReducer<Action, State, ChatEffect>() {

    // A failed coroutine ends the chat with an error but leaves the scope to the others and a retry.
    private val scope =
        CoroutineScope(SupervisorJob() + ChatExceptionHandler(CoroutineExceptionHandler, this))

    /**
     * It is given this reducer and attached in onStart to the repository's stored events for the
     * owner's lifetime.
     */
    private val chatEventsLiveData: Observer<List<ChatEventDao.EventFull>> =
        ChatEventsLiveData(this)

    /**
     * distinctUntilChanged drops a state equal to the last one, so each Event wraps a change of
     * state rather than a repeat.
     */
    private val eventLiveData: LiveData<Event<ChatStateManager.ChatViewState>> =
        chatState.getState()
            .distinctUntilChanged()
            .map {
                Event(it)
            }

    /**
     * Observes eventLiveData from onStart, and is built from a handler that receives this reducer.
     */
    private val actionDispatcher: EventObserver<ChatStateManager.ChatViewState> =
        EventObserver(ChatEffectHandler(this))

    /**
     * Only a reducer still in its initial state loads the cached chat, so a repeat onCreate after
     * the state has moved does not reload it.
     */
    override fun onCreate(owner: LifecycleOwner) {
        if (currentState == initialState) {
            scope.launch(ioContext) {
                processInitChatResult(initChatUseCase(fromCache = true))
            }
        }
    }

    override fun reduce(action: Action, previousState: State) {
        when (action) {
            is Action.StartChat -> {
                val text = action.text
                // An active chat, or a screen already started, takes the text as a plain message
                // and keeps focus on the input instead of creating a chat.
                if (chatState.isActive() || currentState.isStarted()) {
                    scope.launch(ioContext) {
                        sendChatMessageUseCase(text, ChatEventStatus.TO_UPLOAD)
                    }
                    postEvent(ChatEffect.FocusOnMessageInput)
                } else if (currentState.status == ChatStatus.MISSING_EMAIL) {
                    // The text asked for after MissingEmail is the customer's e-mail; a valid one
                    // creates the chat, an invalid one is refused with a message.
                    scope.launch(ioContext) {
                        // Only a Valid result creates the chat; on this path the text is not
                        // passed to sendChatMessageUseCase.
                        if (chatValidateEmailUseCase(text) == ChatValidateEmailUseCase.ValidationResult.Valid) {
                            createChatUseCase(hasEmail = true)
                        } else {
                            // The coroutine runs on ioContext, so the effect is posted back on
                            // uiContext.
                            withContext(uiContext) { postEvent(ChatEffect.InvalidEmail) }
                        }
                    }
                } else {
                    // A status that is neither started nor MISSING_EMAIL creates a new chat, with
                    // the text queued first.
                    startChat(text = text)
                }
            }
            is Action.SendMessage -> {
                scope.launch(ioContext) {
                    sendChatMessageUseCase(action.text, ChatEventStatus.TO_UPLOAD)
                }
            }
            Action.ReloadChat -> {
                // Unlike onCreate and ResetChat, this reload skips the cache.
                scope.launch(ioContext) {
                    processInitChatResult(initChatUseCase(fromCache = false))
                }
            }
            is Action.SendAttachmentEvent -> retry(listOf(action.event.eventId))
            is Action.SendAttachment -> {
                scope.launch(ioContext) {
                    // Only the two thumbnail kinds are converted; any other result ends the
                    // coroutine silently, with nothing sent and no effect posted.
                    val attachment = when (val picked = attachmentHelper.getAttachment(action.uri)) {
                        is BeaconThumbnail -> picked.fromThumbnail()
                        is HSThumbnail -> picked.toInternal()
                        else -> return@launch
                    }
                    val file = attachment.documentFileCompat
                    // The document carries the file's name, length and type, and a missing type is
                    // sent as an empty string.
                    sendAttachmentUseCase(action.uri, Document(attachment.name, file.length(), file.type.orEmpty()))
                }
            }
            is Action.DownloadAttachment -> {
                scope.launch(ioContext) {
                    downloadAttachmentUseCase(action.attachment)
                }
            }
            is Action.OpenAttachment -> {
                scope.launch(ioContext) {
                    attachmentHelper.open(action.url)
                }
            }
            // Every message and file that failed to go up is sent again.
            Action.RetrySend -> retry(
                currentState.events.filter { it.isFailed }
                    .map { if (it is AttachmentEvent) it.eventId else it.id }
                    .distinct()
            )
            Action.ResetChat -> {
                // The ended chat's agent and end leave the screen with it.
                postState(initialState)
                // Data is removed and the state manager reset before the cached init, so the
                // reload starts from cleared storage.
                scope.launch(ioContext) {
                    removeChatDataUseCase()
                    chatState.resetToInitial()
                    processInitChatResult(initChatUseCase(fromCache = true))
                }
            }
            Action.EndChat -> {
                // A plain end never asks for a transcript.
                handleEndChatRequest(false)
            }
            Action.ShowHelp -> {
                scope.launch(ioContext) {
                    helpBot.sendWelcome()
                }
            }
            is Action.EndChatRequest -> {
                // While the chat is active, the request only opens the end dialog; an inactive
                // chat ends at once with the chosen transcript setting.
                if (chatState.isActive()) {
                    postEvent(ChatEffect.ShowEndedDialog)
                } else {
                    handleEndChatRequest(action.sendTranscript)
                }
            }
        }
    }

    override val initialState: State
        get() = State.initial()

    private fun startChat(text: String? = null) {
        scope.launch(ioContext) {
            // A text typed before the chat exists waits for it, and goes up once it is created.
            text?.let { sendChatMessageUseCase(it, ChatEventStatus.TO_UPLOAD) }
            // hasEmail comes from whether the datastore already holds an e-mail, while the
            // MISSING_EMAIL branch of StartChat passes true after validating one.
            createChatUseCase(hasEmail = beaconDatastore.hasEmail())
        }
    }

    /**
     * A retry that fails again leaves the event failed; the error goes to the chat's error handler.
     */
    private fun retry(eventIds: List<String>) {
        // All ids go through one coroutine, one after another; catching per id lets the remaining
        // ids still upload after one throws.
        scope.launch(ioContext) {
            eventIds.forEach {
                try {
                    chatEventRepository.uploadEventById(it)
                } catch (e: Throwable) {
                    chatErrorHandler.handleError(e)
                }
            }
        }
    }

    private fun launchSyncCoroutine() {
        // Runs the synchronizer's sync in the reducer's scope, so a throw reaches the scope's
        // exception handler.
        scope.launch(ioContext) {
            chatEventSynchronizerService.sync()
        }
    }

    private fun handleEndChatRequest(sendTranscript: Boolean) {
        // Only an inactive chat is shown as ended here, with its transcript setting; an active one
        // keeps its current status at this point.
        if (!chatState.isActive()) {
            postState(
                currentState.copy(
                    status = ChatStatus.ENDED,
                    endState = State.EndState.UserRequested(sendTranscript = sendTranscript)
                )
            )
        }
        // Active and inactive chats both go on to these two calls, in this order.
        scope.launch(ioContext) {
            helpBotTypingUseCase(true)
            userEndsChatUseCase()
        }
    }

    internal fun handleEndedEvent(reason: ChatStateManager.EndReason) {
        // The guard skips a state still equal to the initial one and a chat already ended, so the
        // first recorded end stays. After handleEndChatRequest posts UserRequested, a later
        // Finished reason does not replace it if isEnded() holds.
        if (currentState != initialState && !currentState.isEnded()) {
            val endState = when (reason) {
                // An agent end and the two stale reasons get fixed end states; every other reason
                // ends with the transcript options.
                ChatStateManager.EndReason.AGENT_END_CHAT -> State.EndState.AgentEnded
                ChatStateManager.EndReason.STALE_UNASSIGNED,
                ChatStateManager.EndReason.STALE_USER_ACTIVITY -> State.EndState.Timeout
                else -> {
                    val showSendTranscript = beaconDatastore.isTranscriptEnabled()
                    // Example: transcripts enabled, config emailTranscriptEnabled false and e-mail
                    // enabled give Transcript(false, true); with transcripts disabled, both are
                    // false.
                    val allowEmailTranscript =
                        showSendTranscript && beaconDatastore.getConfig().emailTranscriptEnabled
                    val allowTranscriptDownload =
                        showSendTranscript && beaconDatastore.isEmailEnabled()
                    State.EndState.Transcript(
                        allowEmailTranscript,
                        allowTranscriptDownload
                    )
                }
            }
            postState(
                currentState.copy(
                    status = ChatStatus.ENDED,
                    endState = endState
                )
            )
        }
    }

    fun handleFatalError(t: Throwable) {
        Timber.e(t, "ChatReducer unrecoverable exception caught: $t")
        // Unlike handleEndedEvent this has no guard, so it replaces any status and endState,
        // including an end already shown.
        postState(currentState.copy(status = ChatStatus.ENDED, endState = State.EndState.Error(t)))
    }

    private suspend fun processInitChatResult(result: InitChatUseCase.InitChatResult) {
        // It is called from IO coroutines, so posting switches to uiContext first.
        withContext(uiContext) {
            when (result) {
                is InitChatUseCase.InitChatResult.Initial -> {
                    // Loaded agents and a started chat both clear endState, so a reload after an
                    // end shows the live chat again.
                    postState(
                        currentState.copy(
                            status = ChatStatus.AGENTS_LOADED,
                            agents = result.agents,
                            endState = null
                        )
                    )
                }
                is InitChatUseCase.InitChatResult.Started -> {
                    postState(
                        currentState.copy(
                            status = ChatStatus.AGENT_ASSIGNED,
                            assignedAgent = result.assignedAgent,
                            attachmentsEnabled = result.attachmentsEnabled,
                            endState = null
                        )
                    )
                }
                is InitChatUseCase.InitChatResult.Finished -> {
                    // A Finished result goes through the end guard, so it is dropped if the state
                    // still equals the initial one.
                    handleEndedEvent(result.reason)
                }
            }
        }
    }

    /**
     * The stored events as the list's rows, and whether the chat's attachment limit is reached.
     */
    internal fun handleChatEvents(events: List<ChatEventDao.EventFull>) {
        // The limit is checked against the mapped rows, not against the raw stored events.
        val rows = mapper.toChatEventsUi(events)
        postState(
            currentState.copy(
                events = rows,
                attachmentLimitReached = checkMaxAttachmentsUseCase.checkLimit(rows) == ChatLimitEvaluator.LimitState.Reached
            )
        )
    }

    /**
     * The chat's state machine moved on: the screen follows, and an ended chat shows why.
     */
    internal fun handleChatState(state: ChatStateManager.ChatViewState) {
        when (state) {
            // Switches StartChat to read the next text as the customer's e-mail.
            ChatStateManager.ChatViewState.MissingEmail -> postState(currentState.copy(status = ChatStatus.MISSING_EMAIL))
            ChatStateManager.ChatViewState.Created,
            ChatStateManager.ChatViewState.AwaitingAgent -> {
                // A new chat's channels are connected here, so the agent's side reaches the screen.
                chatEventSynchronizerService.startSync()
                // endState is cleared so that a new chat waiting for an agent no longer shows a
                // previous end.
                postState(currentState.copy(status = ChatStatus.AWAITING_AGENT, endState = null))
            }
            is ChatStateManager.ChatViewState.Started -> postState(
                currentState.copy(
                    status = ChatStatus.AGENT_ASSIGNED,
                    assignedAgent = mapper.toAssignedAgent(state.agent),
                    attachmentsEnabled = beaconDatastore.getConfig().allowAttachments
                )
            )
            is ChatStateManager.ChatViewState.Finished -> handleEndedEvent(state.reason)
            // Initial and Idle leave the screen state untouched.
            ChatStateManager.ChatViewState.Initial,
            ChatStateManager.ChatViewState.Idle -> Unit
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        // Both observers are bound to the owner, so LiveData stops delivering when the owner stops
        // and drops the observers when it is destroyed.
        chatEventRepository.observeChatEvents().observe(owner, chatEventsLiveData)
        eventLiveData.observe(owner, actionDispatcher)
        // Sync is restarted only for a chat that the state manager reports as active.
        if (chatState.isActive()) {
            chatEventSynchronizerService.startSync()
        }
        // The chat notification is cleared each time the screen starts.
        clearChatNotificationUseCase.clearNotification()
    }
}
