package com.melvinia.beacon.core.presentation.livedata

import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

/**
 * The actions of the navigate screen (the name is the one its reducer imports).
 */
sealed class InitChatFromCacheUseCase : ViewAction {
    data class Navigate(val selector: BeaconScreenSelector, val screenId: String) : InitChatFromCacheUseCase()
}
