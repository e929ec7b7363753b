package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.chat.realtime.usecase.MessageCountCheckerUseCase
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

/**
 * Keeps a resumed chat in step with the server: the realtime connection, and the events that
 * arrived while nobody listened.
 */
internal class ChatEventSynchronizerService(
    private val eventRepository: ChatEventRepository,
    private val messageCountCheckerUseCase: MessageCountCheckerUseCase,
    private val pusherService: PusherService,
    ioContext: CoroutineContext = Dispatchers.IO
) {

    private val scope = CoroutineScope(ioContext + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
        Timber.e(throwable, "Chat event sync failed")
    })

    @Volatile
    private var queued = false

    /**
     * The next startSync also fetches the events missed meanwhile.
     */
    fun addToQueue() {
        queued = true
    }

    /**
     * Connects to the chat's channels (or authorises them again) and runs a queued sync.
     */
    fun startSync() {
        if (pusherService.isConnected()) {
            pusherService.reauthIfNeeded()
        } else {
            pusherService.connect()
        }
        if (queued) {
            scope.launch { sync() }
        }
    }

    suspend fun sync() {
        queued = false
        eventRepository.syncEvents()
        messageCountCheckerUseCase()
    }
}
