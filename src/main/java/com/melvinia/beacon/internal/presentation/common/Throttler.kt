package com.melvinia.beacon.internal.presentation.common

import android.os.SystemClock

/**
 * Runs a block at most once per window: a call within windowMillis of the last run is dropped.
 */
class Throttler(private val windowMillis: Long = 1000L) {
    private var lastRun = 0L

    @Synchronized
    fun throttle(block: () -> Unit) {
        val now = SystemClock.elapsedRealtime()
        if (lastRun == 0L || now - lastRun >= windowMillis) {
            lastRun = now
            block()
        }
    }
}
