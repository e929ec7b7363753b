/*
 * Wraps a no-argument lambda as a Runnable and invokes it on each run call.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

internal class ActionRunnable(private val action: () -> Unit) : Runnable {
    override fun run() {
        action.invoke()
    }
}
