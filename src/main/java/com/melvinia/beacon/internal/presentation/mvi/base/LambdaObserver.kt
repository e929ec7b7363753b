/*
 * Wraps a lambda as a LiveData Observer, forwarding each changed value to it.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.Observer

internal class LambdaObserver<T>(private val block: (T) -> Unit) : Observer<T> {
    override fun onChanged(t: T) {
        block(t)
    }
}
