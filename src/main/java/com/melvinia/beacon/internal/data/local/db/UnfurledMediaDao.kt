/*
 * Saves link previews of chat events.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
interface UnfurledMediaDao {

    /**
     * A preview for the same event and url replaces the old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(unfurledMedia: UnfurledMediaDB)
}
