/*
 * Form carries the config, subject, attachments, a content flag and the draft restored once.
 * ReplyError extends ErrorState, so code handling ErrorState matches it too.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import com.melvinia.beacon.contactform.config.Attachment
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

/**
 * The reply screen's states: the form (its attachments keyed by name), sending, sent, failed.
 */
sealed class ReplyResult : ViewState {
    data class Form(
        val config: ContactFormConfigApi,
        val subject: String,
        val fields: Map<String, Attachment>,
        val hasContent: Boolean,
        val originalDraft: String
    ) : ReplyResult()

    object Submitting : ReplyResult()

    object ReplySuccess : ReplyResult()

    class ReplyError(exception: Throwable) : ViewState.ErrorState(exception)
}
