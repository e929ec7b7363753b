package com.melvinia.beacon.core.base;

import org.koin.core.Koin;
import org.koin.core.KoinComponent;

/**
 * A Koin component that resolves from the SDK's own Koin application, not the global one.
 */
public interface BaseContract extends KoinComponent {
    @Override
    default Koin getKoin() {
        return KoinApplicationHolder.Companion.getKoin().getKoin();
    }
}
