/*
 * On each call it gets a StringResolver from the given component's Koin container. It asks Koin
 * with a null qualifier and null parameters, whatever the constructor received.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import com.melvinia.beacon.internal.presentation.common.StringResolver
import org.koin.core.KoinComponent
import org.koin.core.qualifier.Qualifier

internal class KoinLazyResolver(
    private val scope: KoinComponent,
    qualifier: Qualifier?,
    parameters: (() -> Any?)?
) : () -> Any? {

    override fun invoke(): Any? {
        return scope.getKoin().get<StringResolver>(null, null)
    }
}
