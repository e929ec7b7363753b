package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.cache.TimelineCache
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.domain.usecase.IdentifyCustomerUseCase
import com.melvinia.beacon.chat.notification.ChatNotificationManager
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.message.ConversationStates
import com.melvinia.beacon.internal.presentation.ui.message.MessageAction.Input
import kotlin.coroutines.cancellation.CancellationException

internal class CreateConversationUseCase(
    private val apiClient: ApiClient,
    private val pushSubscriptionDelegate: ChatNotificationManager,
    private val datastore: BeaconDatastore,
    private val tracker: TimelineCache,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase
) {

    /**
     * Any exception other than cancellation, from building fields through push registration,
     * yields Failed instead of propagating.
     */
    suspend operator fun invoke(input: Input): ViewState = try {
        val customFields = buildCustomFields(input)
        val events = tracker.recentEvents()
        // A name already stored for the user takes precedence over the one typed in the form
        val formFieldValues = input.formFieldValues.copy(
            name = if (datastore.getName().isNotEmpty()) {
                datastore.getName()
            } else {
                input.formFieldValues.name
            }
        )
        val userExternalId = datastore.getSessionAttributes()
        val conversationApiResponse = apiClient.createConversation(
            formFieldValues = formFieldValues,
            customFields = customFields,
            events = events,
            userExternalId = userExternalId
        )
        // Local cleanup runs only after createConversation returns, so a failed call keeps the
        // draft and tracked events.
        datastore.setHasPreviousConversations(true)
        tracker.clear()
        datastore.clearSavedContactFormDraft()
        // The push token is registered only when identifyCustomerUseCase returns true. A failure
        // here does not change the result, since the conversation already exists.
        try {
            if (identifyCustomerUseCase.invoke()) {
                pushSubscriptionDelegate.registerPushToken(conversationApiResponse.id)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
        ConversationStates.Created(datastore.getEmail())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        ConversationStates.Failed(e)
    }

    private fun buildCustomFields(input: Input): List<CustomFieldValue> {
        val customFieldsValues = input.formFieldValues.fields
        // Entries equal to emptyCustomFieldValue are left out of the request. The rest keep the
        // map's key order.
        return customFieldsValues.keys.mapNotNull {
            val customFieldValue = customFieldsValues[it]
            if (customFieldValue != emptyCustomFieldValue) {
                customFieldValue!!
            } else {
                null
            }
        }
    }
}
