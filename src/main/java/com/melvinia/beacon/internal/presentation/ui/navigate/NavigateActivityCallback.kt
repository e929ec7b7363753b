/*
 * Lets the activity be passed as a no-argument function that calls its onUICallback.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

internal class NavigateActivityCallback(
    private val activity: CustomNavigateActivity
) : () -> Unit {

    override fun invoke() {
        activity.onUICallback()
    }
}
