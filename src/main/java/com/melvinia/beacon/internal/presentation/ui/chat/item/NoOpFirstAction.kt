/*
 * A zero-argument action whose invoke does nothing, used where a setContainerMargin action should
 * change nothing.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

internal object NoOpFirstAction : (() -> Unit) {

    override fun invoke() {

    }

}
