/*
 * Parses chat push data, hands each supported variant to its use case and reports whether the
 * payload was accepted. Replies run on a coroutine scope built from the injected context and job;
 * inactivity and ended events run on the caller's thread.
 */
package com.melvinia.beacon.chat.notification.push

import com.melvinia.beacon.internal.domain.usecase.chat.push.ChatAgentReplyPushUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.push.ChatEndedPushUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.push.ChatInactivityPushUseCase
import com.melvinia.beacon.chat.notification.PushNotification
import com.melvinia.beacon.chat.notification.PushPayloadParser
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * This PushMessageFilter checks for Chat notifications and only returns `true` if chat processing
 * was successful.
 */
internal class ChatPushMessagingHandler(
    private val notificationFactory: PushPayloadParser,
    private val chatAgentReplyPushUseCase: ChatAgentReplyPushUseCase,
    private val inactivityPushUseCase: ChatInactivityPushUseCase,
    private val chatEndedPushUseCase: ChatEndedPushUseCase,
    ioContext: CoroutineContext = Dispatchers.IO,
    job: Job = Job()
) : PushMessageFilter {

    private val exceptionHandler = ChatPushExceptionHandler(CoroutineExceptionHandler)

    /**
     * The context defaults to Dispatchers.IO; cancelling the injected job cancels every launched
     * reply coroutine.
     */
    private val scope = CoroutineScope(ioContext + job + exceptionHandler)

    override fun isChatNotification(data: Map<String, String>): Boolean {
        return try {
            val beaconNotification = notificationFactory.parse(data)

            when (beaconNotification) {
                is PushNotification.BeaconChatReplyNotification -> {
                    // The reply use case runs asynchronously, so true is returned once the
                    // coroutine is launched; failures inside it reach the scope's exception
                    // handler, not the catch below.
                    scope.launch {
                        chatAgentReplyPushUseCase.invoke(beaconNotification)
                    }
                }

                is PushNotification.BeaconChatInactivityNotification -> {
                    inactivityPushUseCase(beaconNotification)
                }

                is PushNotification.BeaconChatEndedNotification -> {
                    chatEndedPushUseCase(beaconNotification)
                }

                is PushNotification.UnsupportedNotification -> {
                    timber.log.Timber.i("Cannot process push payload as it is unsupported at this time: $data")
                    // Returns false straight out of the function, skipping the true below.
                    return false
                }
            }
            true
        } catch (ex: Exception) {
            // Catches parse errors such as a missing required key, and exceptions thrown
            // synchronously by the inactivity or ended use cases, and turns them into false.
            timber.log.Timber.i("Cannot process push payload. ${ex.message}")
            false
        }
    }
}
