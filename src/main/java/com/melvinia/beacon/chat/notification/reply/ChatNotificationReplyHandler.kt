/*
 * Handles the reply typed into a chat notification. The intent's action is checked, the
 * notification id and reply text are read, and the reply is sent on the IO context. The
 * notification is then updated on the UI context. Both dependencies are fetched lazily from Koin,
 * so Koin has to be started before either is first read; handleChatReply does this as its first
 * step.
 */
package com.melvinia.beacon.chat.notification.reply

import android.content.Context
import android.content.Intent
import android.util.Log
import com.bravirio.de.utils.Helpers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.domain.usecase.chat.SendChatMessageUseCase
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.core.base.KoinApplicationHolder
import com.melvinia.beacon.notifications.ChatNotifier
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.Koin
import kotlin.coroutines.CoroutineContext

/**
 * Both contexts default to the main and IO dispatchers, and callers can pass others in their
 * place.
 */
class ChatNotificationReplyHandler(
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseContract {

    /**
     * Resolved on first use rather than at construction; NONE means the lazy holder does no
     * locking.
     */
    private val chatService: SendChatMessageUseCase by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<SendChatMessageUseCase>()
    }

    private val chatRepository: ChatNotifier by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<ChatNotifier>()
    }

    /**
     * The handler logs every exception. A send that throws ends the coroutine before
     * updateNotification, so the notification is left unchanged.
     */
    private val coroutineScope = CoroutineScope(CoroutineExceptionHandler { _, throwable ->
        Log.e("ChatNotificationReply", "Failed to send chat reply", throwable)
    })

    fun handleChatReply(context: Context, intent: Intent) {
        // This must run before the coroutine touches chatService or chatRepository, because their
        // lazy initializers resolve through getKoin.
        KoinApplicationHolder.start(context)
        val action = intent.action
        if (action == "com.melvinia.beacon.ui.ACTION_CHAT_REPLY") {
            // A missing id extra yields 0. The reply text below is built with a string template,
            // so a null from Helpers.replyText becomes the literal text "null".
            val notificationId = intent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0)
            // Text typed into the notification's reply field
            val replyText = "${Helpers.replyText(intent, "com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY")}"

            // Starts on uiContext and switches to ioContext only for the send. updateNotification
            // waits for the send to return and runs back on uiContext.
            coroutineScope.launch(uiContext) {
                withContext(ioContext) {
                    chatService(replyText, ChatEventStatus.TO_UPLOAD)
                }

                chatRepository.updateNotification(notificationId, replyText)
            }
        }
    }

    override fun getKoin(): Koin = Helpers.beaconKoin(this)
}
