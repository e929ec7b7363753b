/*
 * Tracks whether the chat screen is resumed, flipping a flag in onResume and onPause for callers
 * to read.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import timber.log.Timber

class ChatActivityForegroundStatusMonitor() : DefaultLifecycleObserver {

    /**
     * Starts false, and only the two lifecycle callbacks change it.
     */
    var isForeground: Boolean = false
        private set

    override fun onPause(owner: LifecycleOwner) {
        isForeground = false
        Timber.d("ChatActivity in background")
    }

    override fun onResume(owner: LifecycleOwner) {
        isForeground = true
        Timber.d("ChatActivity in foreground")
    }
}
