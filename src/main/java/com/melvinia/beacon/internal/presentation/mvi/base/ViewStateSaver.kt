/*
 * Keys state by the holder's custom view name, so save and restore pair up only under the same
 * name.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import android.os.Bundle
import timber.log.Timber
import java.io.Serializable

/**
 * Saves the state of a [CustomViewStateHolder] into a [Bundle] and restores it from one.
 */
internal class ViewStateSaver<A : Any, S : Any, E : Any>(
    private val viewModel: CustomViewStateHolder<A, S, E>
) {

    /**
     * For a customViewName of Map the key is Map_SAVED_STATE.
     */
    private val savedStateKey = "${viewModel.customViewName}_SAVED_STATE"

    fun restoreState(bundle: Bundle) {
        bundle.getSerializable(savedStateKey)?.let {
            @Suppress("UNCHECKED_CAST")
            viewModel.reducer.renderState(it as S)
        }
    }

    fun saveState(bundle: Bundle) {
        val currentState = viewModel.reducer.currentState()
        // Non-serializable states are not stored, so a later restoreState finds no key and renders
        // nothing.
        if (currentState is Serializable) {
            bundle.putSerializable(savedStateKey, currentState)
        } else {
            Timber.i("Called savedState with a non serializable state. Skipping.")
        }
    }
}
