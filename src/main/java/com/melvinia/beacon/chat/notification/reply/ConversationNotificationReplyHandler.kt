/*
 * Handles the reply typed into a conversation notification. The handler needs a matching action
 * and a conversation id; any other intent is ignored. The reply is sent on the IO context, and the
 * notification is then updated on the UI context. The send use case and the notifier are resolved
 * lazily from Koin, which handleConversationReply starts before anything else. The two dispatchers
 * come in through the constructor, defaulting to Main and IO.
 */
package com.melvinia.beacon.chat.notification.reply

import android.content.Context
import android.content.Intent
import android.util.Log
import com.bravirio.de.utils.Helpers
import com.melvinia.beacon.conversation.usecase.SendReplyUseCase
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.core.base.KoinApplicationHolder
import com.melvinia.beacon.notifications.ConversationNotifier
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.Koin
import kotlin.coroutines.CoroutineContext

class ConversationNotificationReplyHandler(
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseContract {

    /**
     * Created on first access, inside the coroutine on ioContext, with no locking because the mode
     * is NONE.
     */
    private val conversationService: SendReplyUseCase by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<SendReplyUseCase>()
    }

    /**
     * First read after the send returns, on uiContext.
     */
    private val conversationRepository: ConversationNotifier by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<ConversationNotifier>()
    }

    /**
     * Every exception is caught and logged. If the send throws, updateNotification is skipped and
     * the failure is written to the log.
     */
    private val coroutineScope = CoroutineScope(CoroutineExceptionHandler { _, throwable ->
        Log.e("ConversationReply", "Failed to send conversation reply", throwable)
    })

    fun handleConversationReply(context: Context, intent: Intent) {
        // Koin has to be running before the lazy properties above resolve through getKoin.
        KoinApplicationHolder.start(context)
        val action = intent.action
        if (action == "com.melvinia.beacon.ui.ACTION_REPLY") {
            // Defaults to 0 when the extra is absent.
            val notificationId = intent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0)
            val conversationId = intent.getStringExtra("com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID")
            // Without a conversation id, nothing is sent and the notification is not touched.
            if (conversationId != null) {
                // Text typed into the notification's reply field
                val replyText = "${Helpers.replyText(intent, "com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY")}"

                // The send and the update run in order within one coroutine, so the update sees a
                // completed send.
                coroutineScope.launch(uiContext) {
                    withContext(ioContext) {
                        conversationService(conversationId, replyText, emptyList())
                    }

                    // The notification is updated by both its id and the conversation id, and it
                    // receives the same text that was sent.
                    conversationRepository.updateNotification(
                        notificationId,
                        conversationId,
                        replyText
                    )
                }
            }
        }
    }

    override fun getKoin(): Koin = Helpers.beaconKoin(this)
}
