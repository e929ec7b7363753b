/*
 * Adapts a plain function to LiveData's Observer, forwarding each emitted value unchanged to
 * callback.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.Observer

internal class ViewStateObserver<T>(
    private val callback: (T) -> Unit
): Observer<T> {

    override fun onChanged(value: T) {
        callback.invoke(value)
    }
}
