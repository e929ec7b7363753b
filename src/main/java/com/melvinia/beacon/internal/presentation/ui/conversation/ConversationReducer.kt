/*
 * Turns the view's conversation actions into view states and one-off view events for a single
 * conversation screen. handleAction dispatches each action. Loads start on uiContext and switch to
 * ioContext for their use cases, while mark-as-read and attachment downloads run wholly on
 * ioContext. LoadConversation stores conversationId and the resulting ConversationUi, and each
 * later LoadThreads page is appended to that stored state, so the conversation must be loaded
 * first. mapThreads flattens API threads and transcript events into ThreadUi rows, newest first.
 * buildItems arranges those rows into list items and collapses older ones when the conversation is
 * long.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import androidx.lifecycle.LifecycleOwner
import com.melvinia.beacon.attachment.download.ThreadAttachmentDownloadUseCase
import com.melvinia.beacon.conversation.usecase.ConversationNotificationCanceller
import com.melvinia.beacon.conversation.usecase.GetConversationThreadsUseCase
import com.melvinia.beacon.conversation.usecase.GetConversationUseCase
import com.melvinia.beacon.conversation.usecase.MarkConversationThreadAsReadUseCase
import com.melvinia.beacon.core.ui.action.ConversationAction.DownloadAttachment
import com.melvinia.beacon.core.ui.action.ConversationAction.LoadConversation
import com.melvinia.beacon.core.ui.action.ConversationAction.LoadThreads
import com.melvinia.beacon.core.ui.action.ConversationAction.MarkThreadAsRead
import com.melvinia.beacon.core.ui.action.ConversationAction.OpenLink
import com.melvinia.beacon.core.ui.action.ConversationAction.Refresh
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThread
import com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi
import com.melvinia.beacon.internal.domain.model.ConversationType
import com.melvinia.beacon.internal.domain.model.Page
import com.melvinia.beacon.internal.domain.model.ThreadInfo
import com.melvinia.beacon.internal.domain.model.TranscriptEvent
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.ui.model.Author.Bot
import com.melvinia.beacon.internal.ui.model.Author.Customer
import com.melvinia.beacon.internal.ui.model.Author.Unknown
import com.melvinia.beacon.internal.ui.model.ConversationUi
import com.melvinia.beacon.internal.ui.model.ThreadUi
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import com.melvinia.beacon.conversation.usecase.ConversationResult
import com.melvinia.beacon.conversation.usecase.ConversationThreadsResult
import com.melvinia.beacon.conversation.usecase.MarkAsReadResult
import com.melvinia.beacon.internal.domain.model.BeaconAttachment

internal class ConversationReducer(
    private val getConversationUseCase: GetConversationUseCase,
    private val getConversationThreadsUseCase: GetConversationThreadsUseCase,
    private val markConversationThreadAsReadUseCase: MarkConversationThreadAsReadUseCase,
    private val downloadThreadAttachmentUseCase: ThreadAttachmentDownloadUseCase,
    private val clearConversationNotificationUseCase: ConversationNotificationCanceller,
    private val externalLinkHandler: ExternalLinkHandler,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Every coroutine this reducer launches uses this scope. An uncaught failure in any of them is
     * handed to logError instead of propagating.
     */
    private val coroutineScope = CoroutineScope(CoroutineExceptionHandler goal@{ _: CoroutineContext, e: Throwable ->
        e.logError()
    })

    /**
     * Set by loadConversation before its fetch completes; markThreadAsRead, downloadAttachment and
     * onResume do nothing while it is null.
     */
    var conversationId: String? = null

    /**
     * Sorts threads newest first, then emits one ThreadUi for each MESSAGE thread and one for each
     * transcript event of a TRANSCRIPT thread. Threads of any other type produce no rows.
     */
    private fun mapThreads(conversationThreads: List<ConversationThread>): List<ThreadUi> {
        val sortedThreads = conversationThreads.sortedWith(ConversationThreadComparator()).toList()

        val list = mutableListOf<ThreadUi>()
        sortedThreads.forEach { conversationThread ->
            when (conversationThread.type) {
                ConversationType.MESSAGE -> {
                    val createdBy = conversationThread.createdBy
                    // The author rule is the same as for the first-thread preview in buildItems:
                    // no creator gives Unknown, a creator marked isSelf gives Bot, and anyone else
                    // becomes a Customer with their initials, name and image.
                    val author = when {
                        createdBy == null -> Unknown
                        createdBy.isSelf -> Bot
                        else -> Customer(
                            initials = createdBy.initials,
                            name = createdBy.name,
                            image = createdBy.image
                        )
                    }

                    // Bot-authored rows always count as viewed by the customer; for every other
                    // author the thread's own customerViewed flag is kept.
                    list.add(
                        ThreadUi(
                            id = conversationThread.id,
                            body = conversationThread.body,
                            author = author,
                            createdAt = conversationThread.createdAt,
                            attachments = conversationThread.attachments,
                            customerViewed = (if (author != Bot) conversationThread.customerViewed else true)
                        )
                    )
                }

                ConversationType.TRANSCRIPT -> {
                    // A TRANSCRIPT thread without a transcript adds no rows. Each event becomes
                    // its own row but reuses the parent thread id, so several rows can share one
                    // id.
                    conversationThread.transcript?.let { transcript ->
                        val agents = transcript.agents

                        // Events are ordered newest first only within this transcript. Their rows
                        // are appended after the rows of threads sorted earlier, not interleaved
                        // with other threads by time.
                        transcript.events.sortedWith(TranscriptEventComparator()).forEach { transcriptEvent ->
                            list.add(
                                ThreadUi(
                                    id = conversationThread.id,
                                    body = transcriptEvent.body,
                                    author = if (transcriptEvent.author.isSelf) {
                                        Bot
                                    } else {
                                        // A non-self event author is resolved by matching its id
                                        // against the transcript's agent list, and that agent's
                                        // initials, name and image are shown.
                                        agents.firstOrNull { it.id == transcriptEvent.author.id }!!.let {
                                            Customer(
                                                initials = it.initials,
                                                name = it.name,
                                                image = it.image
                                            )
                                        }
                                    },
                                    createdAt = transcriptEvent.createdAt,
                                    attachments = transcriptEvent.attachments,
                                    customerViewed = true
                                )
                            )
                        }
                    }
                }

                else -> {}
            }
        }

        // Threads are sorted newest first, so the first one is the last message
        if (list.isNotEmpty()) {
            // Transcript rows count as well: when the newest thread is a transcript, the flag goes
            // to its newest event.
            list[0] = list[0].copy(isLastMessage = true)
        }

        return list
    }

    /**
     * Wraps mapped rows as list items and posts a view event naming the layout chosen, so every
     * call has that side effect. The plain list is used when no first-thread preview is given or
     * fewer than 20 threads are known. loadThreads always takes this path because it passes
     * neither.
     */
    internal fun buildItems(
        mappedThreads: List<ThreadUi>,
        firstThread: ConversationThreadPreviewApi? = null,
        numberOfThreads: Int = 0
    ): List<ConversationItem> {
        // The larger of the mapped row count and the reported thread count decides. For example, 8
        // mapped rows with a threadCount of 25 gives 25, so the collapsed layout is used.
        val totalThreads = max(mappedThreads.size, numberOfThreads)

        return if (firstThread == null || totalThreads < 20) {
            postViewEvent(ConversationEvent.ThreadsUpdated)
            mappedThreads.map { thread: ThreadUi ->
                ConversationItem.ThreadItem(thread)
            }
        } else {
            // Long conversations: the newest five threads, the rest collapsed, then the first thread's preview
            postViewEvent(ConversationEvent.ThreadsWithPreview)
            val items = mutableListOf<ConversationItem>()

            val mappedItems = mappedThreads.map { ConversationItem.ThreadItem(it) }
            val olderItems = mutableListOf<ConversationItem.ThreadItem>()

            // With 8 rows, indices 0 to 4 stay visible and 5 to 7 go into the collapsed group.
            // That gives 5 visible items, one OlderThreads item and the preview, 7 items in all.
            mappedItems.forEachIndexed { index, item ->
                if (index < 5) {
                    items.add(item)
                } else {
                    olderItems.add(item)
                }
            }

            // The group is added even when it is empty. For example, 3 mapped rows with a
            // threadCount of 20 still produce an OlderThreads item holding nothing.
            items.add(ConversationItem.OlderThreads(olderItems))

            val createdBy = firstThread.createdBy
            val author = when {
                createdBy == null -> Unknown
                createdBy.isSelf -> Bot
                else -> Customer(
                    initials = createdBy.initials,
                    name = createdBy.name,
                    image = createdBy.image
                )
            }

            // The first thread always goes last, as a preview row with its preview text, no
            // attachments and customerViewed set to true.
            items.add(
                ConversationItem.ThreadItem(
                    thread = ThreadUi(
                        id = firstThread.id ?: "",
                        body = firstThread.preview,
                        author = author,
                        createdAt = firstThread.createdAt,
                        attachments = emptyList(),
                        customerViewed = true
                    )
                )
            )

            items
        }
    }

    /**
     * Dispatches one action at a time. Any action not matched below posts ViewState.Hidden.
     */
    override fun handleAction(action: ViewAction, previousState: ViewState) {
        when (action) {
            is LoadConversation -> {
                coroutineScope.launch(uiContext) {
                    loadConversation(action.conversationId)
                }
            }

            is LoadThreads -> {
                coroutineScope.launch(uiContext) {
                    loadThreads(action.conversationId, action.page)
                }
            }

            is MarkThreadAsRead -> {
                coroutineScope.launch(ioContext) {
                    markThreadAsRead(action.threadId)
                }
            }

            is Refresh -> {
                // Refresh reloads nothing; it only sends the view a ThreadsUpdated event.
                sendViewEvent(ConversationEvent.ThreadsUpdated)
            }

            is DownloadAttachment -> {
                val threadId = action.threadId
                val attachment = action.attachment

                // Posted before the download is launched, so the view hears of the download before
                // any AttachmentDownloaded event for it.
                postViewEvent(ConversationEvent.DownloadingAttachment(attachment.filename))

                coroutineScope.launch(ioContext) {
                    downloadAttachment(threadId, attachment)
                }
            }

            is OpenLink -> {
                // The action's threadId is used as the key into the links map. When no link is
                // stored under it, that same value is passed to the external link handler.
                val clickedLocation = action.threadId
                val link = action.links[clickedLocation]
                if (link != null) {
                    postViewEvent(ConversationEvent.OpenUrl(link))
                } else {
                    externalLinkHandler.open(action.threadId)
                }
            }

            else -> postViewState(ViewState.Hidden)
        }
    }

    /** The conversation on screen, kept so that a further page of threads joins its items. */
    private var conversation: ConversationUi? = null

    /**
     * conversationId is stored before the fetch, so it stays set even when the fetch fails. On
     * success the state is both kept in conversation and posted. On failure an ErrorState carrying
     * the throwable is posted and the stored conversation is left as it was.
     */
    private suspend fun loadConversation(conversationId: String) {
        this.conversationId = conversationId
        when (val result = withContext(ioContext) { getConversationUseCase(conversationId) }) {
            is ConversationResult.Success -> {
                // The use case's hasDraft flag becomes the state's renderInput.
                val state = toConversationState(result.conversation, result.hasDraft)
                conversation = state
                postViewState(state)
            }
            is ConversationResult.Error -> postViewState(ViewState.ErrorState(result.throwable))
        }
    }

    /**
     * Fetches one page on ioContext and appends its rows to the stored conversation's items. If no
     * conversation has been loaded yet, the page is dropped, and a failed fetch is only logged.
     */
    private suspend fun loadThreads(conversationId: String, page: Int) {
        when (val result = withContext(ioContext) { getConversationThreadsUseCase(conversationId, page) }) {
            is ConversationThreadsResult.Success -> {
                val current = conversation ?: return
                // mapThreads flags the first row of every batch as the last message. Clearing the
                // flag here leaves it on the rows already shown rather than on the appended page.
                val items = current.items + buildItems(mapThreads(result.threads.threads).map { it.copy(isLastMessage = false) })
                // requestThreads follows the page's hasMore, so a final page switches further
                // thread requests off.
                val state = current.copy(items = items, requestThreads = result.hasMore)
                conversation = state
                postViewState(state)
            }
            is ConversationThreadsResult.Error -> result.throwable.logError()
        }
    }

    /**
     * Already running on ioContext from handleAction. A failed result is logged and nothing is
     * posted.
     */
    private suspend fun markThreadAsRead(threadId: String) {
        val id = conversationId ?: return
        val result = markConversationThreadAsReadUseCase(id, threadId)
        if (result is MarkAsReadResult.Error) result.throwable.logError()
    }

    /**
     * A null file means nothing was written: an IOException naming the file and thread is logged,
     * and no event is posted.
     */
    private suspend fun downloadAttachment(threadId: String, attachment: BeaconAttachment) {
        val id = conversationId ?: return
        val file = downloadThreadAttachmentUseCase.downloadThreadAttachment(id, attachment)
        if (file != null) postViewEvent(ConversationEvent.AttachmentDownloaded(file))
        else IOException("Attachment ${attachment.filename} of thread $threadId not written").logError()
    }

    /**
     * Each resume cancels the notification for the current conversation; before the first
     * LoadConversation it does nothing.
     */
    override fun onResume(owner: LifecycleOwner) {
        conversationId?.let { conversationId ->
            clearConversationNotificationUseCase.cancelNotification(conversationId)
        }
    }

    /**
     * Returns the reverse of createdAt's natural order, so later events sort first. Equal
     * timestamps compare as 0 and keep their relative order, because sortedWith is stable.
     */
    internal class TranscriptEventComparator : Comparator<TranscriptEvent> {
        override fun compare(o1: TranscriptEvent, o2: TranscriptEvent): Int {
            return compareValues(o2.createdAt, o1.createdAt)
        }
    }

    /**
     * Applies the same reverse createdAt order to whole threads, which is how mapThreads puts the
     * newest thread first.
     */
    internal class ConversationThreadComparator : Comparator<ConversationThread> {
        override fun compare(o1: ConversationThread, o2: ConversationThread): Int {
            return compareValues(o2.createdAt, o1.createdAt)
        }
    }

    internal companion object {
        /**
         * Declared as an extension on ConversationReducer inside the companion, so it can call the
         * instance's private mapThreads and its event-posting buildItems. The title is the
         * subject, or the first thread's formatted creation date when the subject is null or
         * blank. threadInfo always uses that date.
         */
        fun ConversationReducer.toConversationState(
            conversation: ConversationApi,
            renderInput: Boolean
        ): ConversationUi {
            val threadInfo = ThreadInfo(conversation.id, conversation.firstThread.createdAt.formatForConversationTitle())
            val mappedThreads = mapThreads(conversation.threads)
            // Page.Utils.hasMorePages decides whether more pages exist from the total threadCount
            // and the number of threads that came with this response.
            val hasMorePages = Page.Utils.hasMorePages(conversation.threadCount, conversation.threads.size)
            val title = if (conversation.subject.isNullOrBlank()) {
                conversation.firstThread.createdAt.formatForConversationTitle()
            } else {
                conversation.subject
            }
            // Passing the first thread and threadCount lets buildItems choose the collapsed layout
            // for conversations of 20 or more threads.
            val items = buildItems(mappedThreads, conversation.firstThread, conversation.threadCount)
            return ConversationUi(
                title = title,
                threadInfo = threadInfo,
                items = items,
                renderInput = renderInput,
                requestThreads = hasMorePages,
                linkedArticleIds = conversation.linkedArticleIds
            )
        }
    }
}
