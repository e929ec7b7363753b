/*
 * Sends a reply with attachments to a conversation and maps the outcome to a view state.
 * Attachments are uploaded first, and sendReply receives their uploaded form. After a successful
 * send, the local attachments and the conversation's draft are cleared. A push token is then
 * registered only if the customer is identified. Any throwable from the upload, send or cleanup
 * becomes ReplyError, while push registration failures are swallowed.
 */
package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.contactform.config.Attachment
import com.melvinia.beacon.chat.notification.ChatNotificationManager
import com.melvinia.beacon.data.draft.DraftStore
import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.domain.usecase.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyResult

internal class SendReplyUseCase(
    private val apiClient: ApiClient,
    private val attachmentUploaderUseCase: ConversationAttachmentUploaderUseCase,
    private val draftsProvider: DraftStore,
    private val attachmentHelper: AttachmentHelper,
    private val pushSubscriptionDelegate: ChatNotificationManager,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase,
) {
    suspend operator fun invoke(
        conversationId: String,
        body: String,
        attachments: List<Attachment>,
    ): ViewState =
        try {
            // If any upload throws, nothing is sent and the draft is kept.
            val uploadedAttachments = attachmentUploaderUseCase.uploadAttachments(attachments)
            apiClient.sendReply(conversationId, body, uploadedAttachments)

            // Runs only after sendReply returns, so a failed send leaves the draft and attachments
            // in place.
            cleanUp(conversationId)

            // The push token is registered only for an identified customer. A failure here does
            // not change the result, since the reply was already sent.
            try {
                val identified = identifyCustomerUseCase()
                if (identified) {
                    pushSubscriptionDelegate.registerPushToken(conversationId)
                }
            } catch (exception: Exception) {
                // The reply is delivered; registration can happen on a later send.
            }

            ReplyResult.ReplySuccess
        } catch (exception: Throwable) {
            ReplyResult.ReplyError(exception)
        }

    private suspend fun cleanUp(conversationId: String) {
        attachmentHelper.clearAttachments()
        draftsProvider.deleteDraft(conversationId)
    }
}
