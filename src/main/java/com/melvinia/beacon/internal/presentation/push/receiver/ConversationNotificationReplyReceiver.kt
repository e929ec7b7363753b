/*
 * Passes every broadcast it receives to a newly created ConversationNotificationReplyHandler.
 */
package com.melvinia.beacon.internal.presentation.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.melvinia.beacon.chat.notification.reply.ConversationNotificationReplyHandler

/**
 * The inline reply typed into a conversation notification.
 */
class ConversationNotificationReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // onReceive runs on the main thread, and a fresh handler is built for each broadcast.
        ConversationNotificationReplyHandler().handleConversationReply(context, intent)
    }
}
