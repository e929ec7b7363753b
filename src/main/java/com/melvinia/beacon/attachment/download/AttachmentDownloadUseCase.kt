/*
 * Downloads a chat attachment to a temp file and returns its local Uri, or reuses an existing
 * local Uri with no network call. invoke turns every failure except cancellation into Failure.
 * downloadAttachment marks the attachment Downloading, then Finished with the Uri or Failed, and
 * updates the chat event's last-modified time after each status write.
 */
package com.melvinia.beacon.attachment.download

import android.net.Uri
import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.internal.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class AttachmentDownloadUseCase(
    private val apiClient: ApiClient,
    private val attachmentDao: AttachmentDao,
    private val chatEventRepository: ChatEventRepository,
    private val attachmentHelper: AttachmentHelper
) {
    suspend operator fun invoke(
        attachment: AttachmentEvent
    ): AttachmentDownloadResult {
        // An attachment that already has a local Uri is returned as is, so no status change or
        // last-modified update happens.
        if (attachment.localUri != null) return AttachmentDownloadResult.Success(attachment.localUri)

        return try {
            val localUri = downloadAttachment(attachment.id, attachment.fileName, attachment.url, attachment.eventId)
            AttachmentDownloadResult.Success(localUri)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AttachmentDownloadResult.Failure
        }
    }

    private suspend fun downloadAttachment(
        attachmentId: String,
        fileName: String,
        url: String,
        eventId: String
    ): Uri {
        attachmentDao.updateStatus(attachmentId, ChatAttachmentStatus.Downloading)
        chatEventRepository.updateLastModified(eventId)

        val response = try {
            downloadAndWriteToTempFile(url, fileName)
        } catch (e: CancellationException) {
            // NonCancellable lets the Failed status and the timestamp be written even though the
            // coroutine is already cancelled, so the row does not stay Downloading.
            withContext(NonCancellable) {
                attachmentDao.updateStatus(attachmentId, ChatAttachmentStatus.Failed)
                chatEventRepository.updateLastModified(eventId)
            }
            throw e
        } catch (e: Exception) {
            null
        }
        // Both a null from writeToTempFile and a caught non-cancellation exception end in the else
        // branch, which marks the attachment Failed before throwing.
        return if (response != null) {
            val localUri = Uri.fromFile(response)
            attachmentDao.updateLocalUri(attachmentId, localUri, ChatAttachmentStatus.Finished)
            chatEventRepository.updateLastModified(eventId)
            localUri
        } else {
            attachmentDao.updateStatus(attachmentId, ChatAttachmentStatus.Failed)
            chatEventRepository.updateLastModified(eventId)
            throw FileNotFoundException()
        }
    }

    private suspend fun downloadAndWriteToTempFile(
        url: String,
        fileName: String
    ): File? {
        val responseBody = apiClient.downloadFile(url)
        return attachmentHelper.writeToTempFile(fileName, responseBody)
    }

    sealed class AttachmentDownloadResult {
        data class Success(val localUri: Uri) : AttachmentDownloadResult() {
            override fun toString() = "AttachmentDownloadSuccess(localUri=$localUri)"
        }
        object Failure : AttachmentDownloadResult()
    }
}
