/*
 * One-off commands for the home screen's handle: open an article URL, select a tab, or reload the
 * beacon.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent

sealed class HomeEvent : ViewEvent {
    data class OpenUrl(val url: String) : HomeEvent()
    data class ShowTab(val tab: HomeTab) : HomeEvent()
    object Refresh : HomeEvent()
}
