package com.melvinia.beacon.core.presentation.livedata

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

/**
 * Where a deep-linked opening of the SDK lands.
 */
sealed class NavigationState : ViewState {
    object Chat : NavigationState()
    data class Article(val url: String) : NavigationState()
    object Ask : NavigationState()
    object Messages : NavigationState()
    object Hidden : NavigationState()
}
