/*
 * Names the attachment whose upload failed and carries no message or cause.
 */
package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.contactform.config.Attachment

internal class AttachmentUploadException(
    val attachment: Attachment
) : Throwable()
