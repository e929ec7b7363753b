/*
 * Room queries that store attachment rows and change their status or local file by id.
 */
package com.melvinia.beacon.internal.data.local.db

import android.net.Uri
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus

@Dao
interface AttachmentDao {

    /**
     * Saving an attachment whose id already exists replaces the whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAttachment(attachment: AttachmentDB)

    /**
     * An id with no row changes nothing.
     */
    @Query("UPDATE AttachmentDB SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: String, status: ChatAttachmentStatus)

    /**
     * Sets the file and the status in one statement.
     */
    @Query("UPDATE AttachmentDB SET localUri = :localUri, status = :status WHERE id = :id")
    suspend fun updateLocalUri(id: String, localUri: Uri?, status: ChatAttachmentStatus)

    /**
     * Leaves the status as it is.
     */
    @Query("UPDATE AttachmentDB SET localUri = :localUri WHERE id = :id")
    suspend fun updateLocalUri(id: String, localUri: Uri?)

    @Query("DELETE FROM AttachmentDB WHERE id = :id")
    suspend fun delete(id: String)
}
