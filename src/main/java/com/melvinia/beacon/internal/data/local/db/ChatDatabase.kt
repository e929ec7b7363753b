/*
 * Room database for the chat's local data: envelopes, events, users, attachments and link
 * previews, each reached through its own DAO.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The schema is not exported; any change to an entity needs a version bump and a migration.
 */
@Database(
    entities = [
        ChatEnvelopeDB::class,
        ChatEventDB::class,
        UserDB::class,
        AttachmentDB::class,
        UnfurledMediaDB::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * ChatConverters lets Room store the OffsetDateTime and Uri columns.
 */
@TypeConverters(ChatConverters::class)
abstract class ChatDatabase : RoomDatabase() {

    abstract fun chatEnvelopeDao(): ChatEnvelopeDAO

    abstract fun chatEventDao(): ChatEventDao

    abstract fun userDao(): UserDao

    abstract fun attachmentDao(): AttachmentDao

    abstract fun unfurledMediaDao(): UnfurledMediaDao

    /**
     * Empties every table, e.g. when the chat's data is removed.
     */
    suspend fun reset() = withContext(Dispatchers.IO) { clearAllTables() }
}
