/*
 * Syncs one chat envelope between the remote API, the local database and the ids held in
 * ChatCache. persistChat stores the envelope id as the pending id, saves the users, then inserts
 * the mapped row; every read keys the DAO on that pending id.
 */
package com.melvinia.beacon.chat.local

import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDAO
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiException
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.data.remote.DataSource

internal class ChatRepository(
    private val chatApiClient: ChatApiClient,
    private val chatDatastore: ChatCache,
    private val chatDao: ChatEnvelopeDAO,
    private val userRepo: UserRepository,
    private val mapper: ChatEventMapper
) {

    suspend fun persistChat(chatResponse: ChatEnvelopeApi): ChatEnvelopeDB {
        // The getters below look the row up by the pending id written here.
        chatDatastore.removeEvent(chatResponse.id)
        //save the customer
        userRepo.saveUser(chatResponse.customer)
        //save the agent if possible
        chatResponse.agent?.let { userRepo.saveUser(it) }
        val chatEntity = mapper.mapToChatEnvelopeDB(chatResponse)
        chatDao.insert(chatEntity)
        return chatEntity
    }

    private fun loadChatDB(sessionId: String): ChatEnvelopeDB? {
        return chatDao.loadChatDB(sessionId)
    }

    @Throws(ChatApiException::class)
    suspend fun getChat(dataSource: DataSource): ChatEnvelopeDB? {
        // CACHE never touches the network and may return null; any other source downloads and
        // inserts the chat, and can throw ChatApiException.
        if (dataSource == DataSource.CACHE) {
            return loadChatDB(chatDatastore.getPendingId())
        }
        return downloadChatAndCache()
    }

    suspend fun updateAssignedAgent(user: UserApi) {
        // A user without an id is ignored entirely, so neither the stored user nor the chat's
        // agent changes.
        user.id?.let { userId ->
            userRepo.saveUser(user)
            chatDao.updateAgent(userId, chatDatastore.getPendingId())
        }
    }

    @Throws(ChatApiException::class)
    internal suspend fun downloadChatAndCache(): ChatEnvelopeDB {
        val remoteChat = chatApiClient.fetchChat(chatDatastore.getPendingId())
        return persistChat(remoteChat)
    }

    suspend fun getAssignedAgent(): UserDB? {
        // Null when there is no local chat row or the row has no agent id.
        val agentID = loadChatDB(chatDatastore.getPendingId())?.agentId ?: return null
        return userRepo.getUser(agentID)
    }

    suspend fun getCustomer(): UserDB {
        // With no local chat row, returns the placeholder customer instead of null.
        val chat = loadChatDB(chatDatastore.getPendingId()) ?: return DefaultUsers.PLACEHOLDER_CUSTOMER_DB
        return userRepo.getUser(chat.customerId)
    }

    suspend fun getCustomerAsUserApi(): UserApi {
        return mapper.toUserApi(getCustomer(), false) ?: DefaultUsers.PLACEHOLDER_CUSTOMER_API
    }

}
