package com.melvinia.beacon.chat.realtime.usecase

import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiException
import com.melvinia.beacon.internal.domain.usecase.chat.RefreshEventsUseCase
import timber.log.Timber

/**
 * This invoke will fetch a list of count of Events on the API and
 * our DB. If the API returns a count higher than the DB, it means we
 * need to refresh the Events.
 */
internal class MessageCountCheckerUseCase(
    private val chatApiClient: ChatApiClient,
    private val eventsRepository: ChatEventRepository,
    private val refreshEventsUseCase: RefreshEventsUseCase
) {

    /**
     * A ChatApiException from the count request propagates to the caller.
     */
    @Throws(ChatApiException::class)
    suspend operator fun invoke() {
        val countAPI = chatApiClient.getEventCount()
        val countDB = eventsRepository.countSentOrReceivedMessages()
        // A zero API count never triggers a refresh. For example, API 5 and DB 3 refreshes, while
        // API 3 and DB 5 does not.
        if (countAPI > 0 && countAPI > countDB) {
            Timber.d("Event refreshing as CountAPI: $countAPI is more than CountDB: $countDB")
            refreshEventsUseCase()
        } else {
            Timber.d("Event refresh not needed. CountAPI: $countAPI CountDB: $countDB")
        }
    }
}
