package com.melvinia.beacon.internal.data.remote.chat

/**
 * Delivery state of a stored chat event. TO_UPLOAD and FAILED keep the ordinals that
 * chat.local.ChatEventStatusMap names.
 */
enum class ChatEventStatus {
    WAITING_CHAT_CREATION,
    SENDING,
    TO_UPLOAD,
    SENT,
    RECEIVED,
    FAILED,
    SUBJECT,
    LOCAL_ONLY
}
