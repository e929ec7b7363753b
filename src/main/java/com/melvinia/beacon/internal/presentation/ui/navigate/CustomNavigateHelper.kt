/*
 * Picks which Beacon screen state to show for a requested screen. invoke stores screenId as the
 * session id, refreshes the config and passes it to navigateTo. navigateTo identifies the customer
 * and hands the config's messaging, docs and chat flags to
 * calculateViewStateBasedOnScreenSelection. Each supported screen maps to a target state, which
 * becomes Hidden when its flag is off. Failures from the refresh, from identification or from
 * screen selection come back as ErrorState rather than being thrown.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.presentation.chat.ChatStateManager
import com.melvinia.beacon.internal.domain.usecase.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.domain.usecase.RefreshConfigUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.ChatAgentAvailabilityUseCase
import com.melvinia.beacon.core.presentation.livedata.NavigationState
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.BeaconScreens

internal class CustomNavigateHelper(
    private val datastore: BeaconDatastore,
    private val chatState: ChatStateManager,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase,
    private val chatAgentAvailabilityUseCase: ChatAgentAvailabilityUseCase,
    private val refreshConfigUseCase: RefreshConfigUseCase
) {

    private suspend fun navigateTo(
        selector: BeaconScreenSelector,
        config: BeaconConfigApi
    ): ViewState {
        // While a chat is active this returns Chat straight away, skipping customer
        // identification and the config flags.
        if (chatState.isActive()) {
            return NavigationState.Chat
        }

        return try {
            // Identification runs before any flag is read, so if it throws no screen is chosen and
            // the catch below returns ErrorState.
            identifyCustomerUseCase.invoke()

            val messagingEnabled = config.messagingEnabled
            val docsEnabled = config.docsEnabled
            val chatEnabled = config.messaging.chatEnabled

            this.calculateViewStateBasedOnScreenSelection(
                selector,
                messagingEnabled,
                docsEnabled,
                chatEnabled
            )
        } catch (e: Throwable) {
            // Catching Throwable also covers the IllegalArgumentException for unsupported screens
            // and a bad article argument, so these reach the caller as ErrorState.
            ViewState.ErrorState(e)
        }
    }

    suspend operator fun invoke(selector: BeaconScreenSelector, screenId: String): ViewState {
        // The id is saved before the refresh, so it stays stored even when the refresh returns
        // Error.
        datastore.saveSessionId(screenId)

        val result = refreshConfigUseCase.invoke()
        return when (result) {
            is RefreshConfigUseCase.Result.Success -> navigateTo(selector, result.beaconConfig)
            is RefreshConfigUseCase.Result.Error -> ViewState.ErrorState(result.exception)
        }
    }

    private suspend fun calculateViewStateBasedOnScreenSelection(
        selector: BeaconScreenSelector,
        messagingEnabled: Boolean,
        docsEnabled: Boolean,
        chatEnabled: Boolean
    ): NavigationState {
        return when (selector.screen) {
            BeaconScreens.ARTICLE -> {
                resolveViewState(
                    docsEnabled,
                    NavigationState.Article(
                        url = selector.args[0] as String
                    )
                )
            }
            BeaconScreens.HOME -> {
                resolveViewState(messagingEnabled, NavigationState.Ask)
            }
            BeaconScreens.MESSAGES -> {
                resolveViewState(messagingEnabled, NavigationState.Messages)
            }
            BeaconScreens.CHAT -> {
                calculateChatViewState(messagingEnabled, chatEnabled)
            }
            else -> {
                // Every screen other than the four handled above ends here.
                throw IllegalArgumentException(
                    "The ${selector.screen} route is handled by the AskAnswers(home) screen."
                )
            }
        }
    }

    private suspend fun calculateChatViewState(
        messagingEnabled: Boolean,
        chatEnabled: Boolean
    ): NavigationState {
        // The chat flag is checked first, so agent availability is only queried when chat is
        // enabled. For example, chat enabled, no agents and messaging disabled gives Hidden.
        if (!chatEnabled) {
            return NavigationState.Hidden
        }

        val agentsAvailable = chatAgentAvailabilityUseCase.invoke()

        // Available agents give Chat. Otherwise the result is Ask when messaging is enabled,
        // and Hidden when it is not.
        return if (agentsAvailable) {
            NavigationState.Chat
        } else {
            resolveViewState(messagingEnabled, NavigationState.Ask)
        }
    }

    /**
     * For example, (false, Messages) gives Hidden and (true, Messages) gives Messages.
     */
    private fun resolveViewState(isEnabled: Boolean, viewState: NavigationState): NavigationState {
        return if (isEnabled) {
            viewState
        } else {
            NavigationState.Hidden
        }
    }
}
