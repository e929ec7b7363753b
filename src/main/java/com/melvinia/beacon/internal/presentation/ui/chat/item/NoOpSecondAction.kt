/*
 * A second do-nothing action, passed beside NoOpFirstAction to setContainerMargin.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

internal object NoOpSecondAction : (() -> Unit) {

    override fun invoke() {
    }

}
