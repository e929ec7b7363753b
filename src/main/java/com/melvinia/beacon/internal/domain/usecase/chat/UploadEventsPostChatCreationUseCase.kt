/*
 * Once a chat exists, gives each event waiting for chat creation the given user as its author and
 * uploads it. The user is loaded once by id. Each waiting event is then updated in storage, mapped
 * to its API form and uploaded in list order.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.chat.local.ChatEventMapper
import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.chat.local.UserRepository
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UserDB
import timber.log.Timber

internal class UploadEventsPostChatCreationUseCase(
    private val chatEventRepository: ChatEventRepository,
    private val chatUserRepository: UserRepository,
    private val mapper: ChatEventMapper
) {

    suspend operator fun invoke(userId: Long) {
        val user = chatUserRepository.getUser(userId)
        updateAndUploadWaitingChatCreationEvents(user)
    }

    private suspend fun updateAndUploadWaitingChatCreationEvents(user: UserDB) {
        val events = chatEventRepository.loadWaitingChatCreationEvents()

        events.forEach {
            chatEventRepository.updateEventAuthor(it.id, user.id)
            // The event is paired with the user in memory, so the mapper sees the new author
            // without reloading the event.
            val eventWithAuthor = ChatEventDao.EventFull(it, user)
            val eventApi = mapper.toChatEventApi(eventWithAuthor)
            chatEventRepository.uploadEvent(eventApi)
        }

        Timber.d("Uploaded ${events.size} events now that chat has been created")
    }
}
