/*
 * Stores the chat envelope and reads or changes it by chat id.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatEnvelopeDAO {

    /**
     * Inserting a chat id that is already stored replaces the whole envelope, isEnded included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(chat: ChatEnvelopeDB)

    /**
     * Blocking: call it off the main thread.
     */
    @Query("SELECT * FROM ChatEnvelopeDB WHERE id = :id")
    fun loadChatDB(id: String): ChatEnvelopeDB?

    @Query("UPDATE ChatEnvelopeDB SET agentId = :agentId WHERE id = :chatId")
    suspend fun updateAgent(agentId: Long, chatId: String)
}
