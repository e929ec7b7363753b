/*
 * Uploads attachments one at a time in list order and returns the server ids in that same order.
 */
package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.contactform.config.Attachment

internal class ConversationAttachmentUploaderUseCase(
    private val apiClient: ApiClient
) {

    suspend fun uploadAttachments(attachments: List<Attachment>): List<String> {
        val uploadedAttachmentIds = mutableListOf<String>()

        attachments.forEach { attachment ->
            try {
                val newAttachmentId = apiClient.uploadAttachment(attachment)
                uploadedAttachmentIds.add(newAttachmentId)
            } catch (e: Throwable) {
                throw AttachmentUploadException(attachment)
            }
        }

        return uploadedAttachmentIds
    }
}
