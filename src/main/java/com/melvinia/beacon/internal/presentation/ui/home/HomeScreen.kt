package com.melvinia.beacon.internal.presentation.ui.home

/**
 * Where the home screen opens when another screen sends the user back to it.
 */
enum class HomeScreen {
    ANSWER,
    ASK
}
