package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent

/**
 * The last article was closed: the article screen goes.
 */
internal object ClearStackEvent : ViewEvent
