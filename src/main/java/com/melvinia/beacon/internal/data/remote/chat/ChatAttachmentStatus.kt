package com.melvinia.beacon.internal.data.remote.chat

/**
 * Download state of an agent's attachment on this device.
 */
enum class ChatAttachmentStatus {
    Downloading,
    Finished,
    Failed
}
