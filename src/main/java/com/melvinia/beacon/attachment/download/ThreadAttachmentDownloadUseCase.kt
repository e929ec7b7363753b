/*
 * Downloads one thread attachment by conversation id and attachment id. It writes the body to a
 * temp file named after the attachment and returns whatever writeToTempFile gives. Download errors
 * are not caught here.
 */
package com.melvinia.beacon.attachment.download

import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import java.io.File

internal class ThreadAttachmentDownloadUseCase(
    private val apiClient: ApiClient,
    private val attachmentHelper: AttachmentHelper
) {
    suspend fun downloadThreadAttachment(conversationId: String, attachment: BeaconAttachment): File? {
        val responseBody = apiClient.downloadThreadAttachment(conversationId, attachment.id)
        return attachmentHelper.writeToTempFile(attachment.filename, responseBody)
    }
}
