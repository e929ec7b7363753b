/*
 * Keeps chat events in the local database in step with the remote chat API, and feeds the UI an
 * observable list of events with their authors. Every write of a whole event goes through
 * saveEvent: it stores the author, upserts the event row and then, unless it is a typing event,
 * its attachments and unfurled media. Outgoing events are saved first and uploaded only while
 * their status is TO_UPLOAD or FAILED. uploadEvent sets the row to SENT or FAILED. An attachment
 * upload swaps the local row for the event the server returns. Both upload paths read the pending
 * id from the chat cache on each call.
 */
package com.melvinia.beacon.chat.local

import androidx.lifecycle.LiveData
import com.melvinia.beacon.internal.data.extensions.getDistinct
import com.melvinia.beacon.internal.data.local.db.AttachmentDB
import com.melvinia.beacon.internal.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDB
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDao
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiException
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import timber.log.Timber

internal class ChatEventRepository(
    private val chatApiClient: ChatApiClient,
    private val chatDatastore: ChatCache,
    private val eventDao: ChatEventDao,
    private val attachmentDao: AttachmentDao,
    private val unfurledMediaDao: UnfurledMediaDao,
    private val userRepository: UserRepository,
    private val mapper: ChatEventMapper
) {

    suspend fun countSentOrReceivedMessages(): Int {
        return eventDao.countSendOrReceivedMessagesNotFromHelpbot()
    }

    suspend fun isSavedLocally(eventId: String): Boolean {
        // True when at least one stored row has this id, so duplicates still count as saved.
        return eventDao.countWithId(eventId) > 0
    }

    fun observeChatEvents(): LiveData<List<ChatEventDao.EventFull>> {
        val observeEvents = eventDao.observeChatEventsWithAuthor()
        return observeEvents.getDistinct()
    }

    suspend fun updateLastModified(eventId: String) {
        eventDao.updateLastModified(eventId)
    }

    suspend fun loadWaitingChatCreationEvents() =
        eventDao.loadChatEventsByStatus(ChatEventStatus.WAITING_CHAT_CREATION)

    /**
     * The row is written before uploading, so the status updates made by uploadEvent land on an
     * existing row; a RECEIVED event, for example, is only stored.
     */
    suspend fun addNewEvent(event: ChatEventApi, status: ChatEventStatus) {
        saveEvent(event, status)
        // Only events still pending delivery are sent to the server
        when (status) {
            ChatEventStatus.TO_UPLOAD, ChatEventStatus.FAILED -> {
                uploadEvent(event)
            }
            else -> {
            }
        }
    }

    /**
     * If fetchEvent throws, the exception propagates and nothing is saved.
     */
    suspend fun fetchAndSaveEvent(eventId: String) {
        val event = chatApiClient.fetchEvent(eventId)
        saveEvent(event, ChatEventStatus.RECEIVED)
    }

    /**
     * With attachments present, only the first goes to uploadAttachment and sendMessage is not
     * called. Otherwise the body is sent with an empty attachment list.
     */
    suspend fun uploadEvent(event: ChatEventApi) {
        try {
            val attachments = event.attachments
            if (attachments != null && attachments.isNotEmpty()) {
                uploadAttachment(event.id, attachments.first())
            } else {
                val eventPendingId = chatDatastore.getPendingId()
                chatApiClient.sendMessage(eventPendingId, event.id, event.body, emptyList())

                // Reached only when sendMessage returned without throwing.
                eventDao.updateStatus(event.id, ChatEventStatus.SENT)
            }
        } catch (e: Throwable) {
            // Mark the event as failed before propagating the error
            eventDao.updateStatus(event.id, ChatEventStatus.FAILED)
            // After the rethrow the row stays FAILED, which addNewEvent treats as still
            // uploadable.
            throw e
        }
    }

    suspend fun uploadEventById(eventId: String) {
        // Rebuilds the API shape from the stored row and its author, so a retry goes through the
        // same success and failure handling as a fresh upload.
        eventDao.getEventWithAuthor(eventId).let { mapper.toChatEventApi(it) }.let {
            uploadEvent(it)
        }
    }

    internal suspend fun uploadAttachment(
        eventLocalId: String,
        attachment: ChatAttachmentApi
    ) {
        val eventPendingId = chatDatastore.getPendingId()
        // If this call throws, the deletes below never run, so the local rows survive and
        // uploadEvent marks the event FAILED.
        val eventResult = chatApiClient.uploadAttachment(eventPendingId, attachment)

        // The local attachment and event rows are removed only after the server accepted the
        // upload; the server's event is then saved in their place as SENT.
        attachmentDao.delete(attachment.id)
        eventDao.deleteEvent(eventLocalId)

        saveEvent(eventResult, ChatEventStatus.SENT)
        // Copies the original localUri onto the first attachment row of the returned event.
        eventResult.attachments?.first()?.let {
            attachmentDao.updateLocalUri(it.id, attachment.localUri)
        }
    }

    suspend fun updateMessageIsTypingEvent(
        event: ChatEventApi,
        status: ChatEventStatus,
        isTypingKey: String
    ) {
        // Rewrites the existing typing row in place and tags it with isTypingKey. Attachments are
        // saved, unfurled media are not.
        mapper.toChatEventDb(event, status).let {
            eventDao.updateIsTypingEvent(
                it.id,
                it.body,
                it.createdAt,
                it.type,
                it.status,
                isTypingKey
            )
        }
        // Runs after the row update, so the attachment inserts also bump that event's
        // last-modified value.
        saveAttachmentsIfAnyExist(event)
    }

    /**
     * Null when no row has SUBJECT status; with several, the DAO's first result wins.
     */
    suspend fun getSubjectEvent(): ChatEventDB? =
        eventDao.loadChatEventsByStatus(ChatEventStatus.SUBJECT).firstOrNull()

    internal suspend fun saveAttachmentsIfAnyExist(event: ChatEventApi) {
        val attachments = event.attachments
        if (attachments != null && attachments.isNotEmpty()) {
            insertAttachmentsOnDatabase(attachments, event.id)
        }
    }

    internal suspend fun saveUnfurledMediaIfAnyExist(event: ChatEventApi) {
        val unfurledMedia = event.unfurledMedia

        // A null or empty list skips both logging and inserts.
        if (unfurledMedia?.isNotEmpty() == true) {
            Timber.d("saving unfurledMedia contains ${unfurledMedia.size}")
            insertUnfurledMediaOnDatabase(unfurledMedia, event.id)
        }
    }

    internal suspend fun insertAttachmentsOnDatabase(
        attachments: List<ChatAttachmentApi>,
        eventId: String
    ) {
        // One insert per attachment, using the large thumbnail URL when present; lastModified is
        // bumped once, after all inserts.
        attachments.map { attachment ->
            AttachmentDB(
                attachment.id,
                eventId,
                attachment.name,
                attachment.url,
                attachment.size,
                attachment.mime,
                attachment.thumbnailUrl?.large,
                attachment.localUri,
                attachment.status
            )
        }
            .forEach { attachmentDao.insertAttachment(it) }

        updateLastModified(eventId)
    }

    internal suspend fun insertUnfurledMediaOnDatabase(
        unfurledMedia: List<UnfurledMediaApi>,
        eventId: String
    ) {
        // Upserted one by one, then the event's lastModified is bumped once for the whole batch.
        unfurledMedia.map { media ->
            UnfurledMediaDB(
                eventId,
                media.url,
                media.type,
                media.title,
                media.description,
                media.thumbnailUrl,
                media.mime,
                media.html
            )
        }
            .forEach { unfurledMediaDao.upsert(it) }

        updateLastModified(eventId)
    }

    /**
     * The author is stored before the event row. A typing event with two attachments gets only its
     * row upserted, because of the early return.
     */
    suspend fun saveEvent(event: ChatEventApi, status: ChatEventStatus) {
        event.author?.let { userRepository.saveUser(it) }
        val eventDB = mapper.toChatEventDb(event, status)
        eventDao.upsert(eventDB)
        if (event.isTypingEvent) return

        saveAttachmentsIfAnyExist(event)
        saveUnfurledMediaIfAnyExist(event)
    }

    /**
     * Returns the DAO's Int result unchanged.
     */
    suspend fun updateEventAuthor(eventId: String, authorId: Long): Int =
        eventDao.updateAuthor(eventId, authorId)

    suspend fun deleteEvent(eventId: String) {
        eventDao.deleteEvent(eventId)
    }

    @Throws(ChatApiException::class)
    suspend fun syncEvents() {
        chatApiClient.syncEvents()
    }

    @Throws(ChatApiException::class)
    suspend fun fetchRemoteEvents(): List<ChatEventApi> {
        return chatApiClient.fetchEvents()
    }

    suspend fun deleteAllEvents() {
        // Clears the event rows through eventDao only; attachment and unfurled media rows are not
        // touched here.
        eventDao.deleteAllRows()
    }
}
