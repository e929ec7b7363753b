/*
 * Actions of the reply screen: loading and sending a reply, saving its draft, and checking, adding
 * and removing its attachments.
 */
package com.melvinia.beacon.core.ui.livedata

import android.net.Uri
import com.melvinia.beacon.contactform.config.Attachment
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

/**
 * What the reply screen asks of its reducer; a conversation's key is its id.
 */
sealed class ComposeReplyAction : ViewAction {
    data class Init(val conversationKey: String) : ComposeReplyAction()
    data class Send(val conversationKey: String, val subject: String, val attachments: List<Attachment>) : ComposeReplyAction()
    data class DraftChanged(val conversationKey: String, val subject: String) : ComposeReplyAction()
    /**
     * Unlike DraftChanged, this carries no conversation key.
     */
    data class SubjectChanged(val subject: String) : ComposeReplyAction()
    object CheckAttachmentLimit : ComposeReplyAction()
    data class AddAttachment(val uri: Uri) : ComposeReplyAction()
    /**
     * Removes an attachment by its id, not by the Uri it was added with.
     */
    data class RemoveAttachment(val id: String) : ComposeReplyAction()
}
