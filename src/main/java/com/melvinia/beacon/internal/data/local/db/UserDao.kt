/*
 * Saves users and loads one by id.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserDao {

    /**
     * A user saved again replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(user: UserDB): Long

    /**
     * The return type is not nullable, so callers expect the id to be stored already.
     */
    @Query("SELECT * FROM UserDB WHERE id = :id")
    suspend fun loadUserById(id: Long): UserDB
}
