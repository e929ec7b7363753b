package com.melvinia.beacon.core.base

/**
 * Lazily resolves an instance of the given class from the Koin application held by [KoinApplicationHolder].
 */
internal object KoinInjector {

    /**
     * Resolution is deferred until the value is first read, so the holder must be started by then
     * or the read throws.
     */
    fun <T : Any> inject(clazz: Class<T>) = lazy {
        with(KoinApplicationHolder.koin) {
            if (this != null) {
                with(koin) {
                    if (this != null) {
                        get<T>(clazz.kotlin)
                    } else {
                        error("KoinApplication has not been started")
                    }
                }
            } else {
                error("KoinApplication has not been started")
            }
        }
    }
}
