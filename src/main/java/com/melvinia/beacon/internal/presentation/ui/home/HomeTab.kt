package com.melvinia.beacon.internal.presentation.ui.home

/**
 * The home screen's tabs, in the order they are shown.
 */
enum class HomeTab {
    ANSWERS,
    ASK
}
