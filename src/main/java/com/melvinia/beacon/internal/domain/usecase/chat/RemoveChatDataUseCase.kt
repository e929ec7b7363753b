/*
 * Wipes local chat state in one suspend call by resetting the database, clearing the cache and
 * stored attachments, then resetting the Pusher service.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper

internal class RemoveChatDataUseCase(
    private val chatDatastore: ChatCache,
    private val chatDatabase: ChatDatabase,
    private val attachmentHelper: AttachmentHelper,
    private val pusherService: PusherService
) {
    suspend operator fun invoke() {
        // The steps run in sequence with no catch, so if one throws, the later ones are skipped.
        chatDatabase.reset()
        chatDatastore.clear()
        attachmentHelper.clearAttachments()
        // The removed chat's channels are left, so a new chat subscribes to its own.
        pusherService.reset()
    }
}
