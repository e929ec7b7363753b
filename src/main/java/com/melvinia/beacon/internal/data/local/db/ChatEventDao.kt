/*
 * Room access to chat events: counts, a LiveData list of events with their author, attachments and
 * link previews, status and author updates, and turning a typing row into a real event. Attachment
 * or preview changes reach observers only when updateLastModified touches the event row.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Embedded
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Relation
import androidx.room.Transaction
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import java.time.OffsetDateTime

@Dao
abstract class ChatEventDao {

    /**
     * An event with its author, attachments and link previews.
     */
    data class EventFull(
        @Embedded val event: ChatEventDB,
        @Relation(parentColumn = "authorId", entityColumn = "id")
        val author: UserDB,
        @Relation(parentColumn = "id", entityColumn = "eventId")
        val attachments: List<AttachmentDB> = emptyList(),
        @Relation(parentColumn = "id", entityColumn = "eventId")
        val unfurledMedia: List<UnfurledMediaDB> = emptyList()
    )

    /**
     * Messages that reached the server or came from it; the help bot's messages stay on this
     * device (LOCAL_ONLY) and are not counted.
     */
    suspend fun countSendOrReceivedMessagesNotFromHelpbot(): Int =
        countByTypeAndStatus(
            ChatEventType.message,
            listOf(ChatEventStatus.SENT, ChatEventStatus.RECEIVED)
        )

    /**
     * statuses expands into an IN list, so an empty list matches no row.
     */
    @Query("SELECT COUNT(*) FROM ChatEventDB WHERE type = :type AND status IN (:statuses)")
    abstract suspend fun countByTypeAndStatus(
        type: ChatEventType,
        statuses: List<ChatEventStatus>
    ): Int

    /**
     * Returns 0 or 1 because id is the primary key; a result above 0 means the event is stored.
     */
    @Query("SELECT COUNT(*) FROM ChatEventDB WHERE id = :id")
    abstract suspend fun countWithId(id: String): Int

    @Transaction
    @Query("SELECT * FROM ChatEventDB ORDER BY createdAt, rowid")
    abstract fun observeChatEventsWithAuthor(): LiveData<List<EventFull>>

    /**
     * Writes the current time into the row, which makes Room emit the observed list again.
     */
    suspend fun updateLastModified(id: String) = setLastModified(id, System.currentTimeMillis())

    @Query("UPDATE ChatEventDB SET lastModified = :lastModified WHERE id = :id")
    abstract suspend fun setLastModified(id: String, lastModified: Long)

    /**
     * Uses the same order as the observed list.
     */
    @Query("SELECT * FROM ChatEventDB WHERE status = :status ORDER BY createdAt, rowid")
    abstract suspend fun loadChatEventsByStatus(status: ChatEventStatus): List<ChatEventDB>

    @Query("UPDATE ChatEventDB SET status = :status WHERE id = :id")
    abstract suspend fun updateStatus(id: String, status: ChatEventStatus)

    /**
     * Loads one event with its relations inside one transaction.
     */
    @Transaction
    @Query("SELECT * FROM ChatEventDB WHERE id = :id")
    abstract suspend fun getEventWithAuthor(id: String): EventFull

    /**
     * Turns the typing row (isTypingId) into the event that replaces it, keeping the row's place.
     */
    @Query(
        "UPDATE ChatEventDB SET id = :id, body = :body, createdAt = :createdAt, type = :type, " +
            "status = :status WHERE id = :isTypingId"
    )
    /**
     * Changes the primary key in place, so the row keeps its rowid. authorId is not touched.
     */
    abstract suspend fun updateIsTypingEvent(
        id: String,
        body: String?,
        createdAt: OffsetDateTime,
        type: ChatEventType,
        status: ChatEventStatus,
        isTypingId: String
    )

    /**
     * An event id that is already stored replaces the whole row, lastModified included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsert(event: ChatEventDB)

    /**
     * Returns the number of rows changed, which is 0 when no event has that id.
     */
    @Query("UPDATE ChatEventDB SET authorId = :authorId WHERE id = :id")
    abstract suspend fun updateAuthor(id: String, authorId: Long): Int

    @Query("DELETE FROM ChatEventDB WHERE id = :id")
    abstract suspend fun deleteEvent(id: String)

    /**
     * Removes events only; users, attachments and previews stay, unlike ChatDatabase.reset, which
     * clears every table.
     */
    @Query("DELETE FROM ChatEventDB")
    abstract suspend fun deleteAllRows()
}
