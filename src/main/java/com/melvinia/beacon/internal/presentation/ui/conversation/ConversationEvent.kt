/*
 * One-off events for the conversation screen: thread list updates, an attachment download started
 * or finished, and a URL to open. Also adds a shortcut that logs any Throwable through Timber.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import timber.log.Timber
import java.io.File

sealed class ConversationEvent : ViewEvent {
    object ThreadsUpdated : ConversationEvent()
    object ThreadsWithPreview : ConversationEvent()
    data class DownloadingAttachment(val name: String) : ConversationEvent()
    data class OpenUrl(val url: String) : ConversationEvent()
    data class AttachmentDownloaded(val file: File) : ConversationEvent()
}

internal fun Throwable.logError() = Timber.e(this)
