/*
 * Keeps one process-wide Koin application for the library's UI pieces, built from a module list.
 * start creates it under a lock on the first call and ignores every later call. The koin getter,
 * which KoinInjector reads, stays null until start has run, so start must come before any lookup.
 */
package com.melvinia.beacon.core.base

import android.content.Context
import com.melvinia.beacon.internal.presentation.inject.modules.appModule
import com.melvinia.beacon.internal.presentation.inject.modules.customViewModule
import com.melvinia.beacon.internal.presentation.inject.modules.dataModule
import com.melvinia.beacon.internal.presentation.inject.modules.domain
import com.melvinia.beacon.internal.presentation.inject.modules.networkModule
import com.melvinia.beacon.internal.presentation.inject.modules.provideApiClient
import com.melvinia.beacon.internal.presentation.inject.modules.pushModule
import com.melvinia.beacon.internal.presentation.inject.modules.useCasesModule
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatApp
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatData
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatDomain
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatPushModule
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatRealtime
import com.melvinia.beacon.internal.presentation.inject.modules.chat.provideChatApiModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

/**
 * Just a simple class to hold the koin application instance so if iterate with
 * the Beacon UI elements, it always get the same application.
 */
internal interface KoinApplicationHolder {

    companion object {
        /**
         * Guards the null check and assignment in start, so two threads calling it at once still
         * build only one application.
         */
        private val lock = Any()
        private var koinApplication: KoinApplication? = null
        val koin: KoinApplication?
            get() = koinApplication

        /**
         * Built once, when the companion is first used, so provideApiClient and
         * provideChatApiModule run a single time here, even for callers who pass their own list.
         */
        val defaultModules: List<Module> = listOf(
            appModule,
            networkModule,
            dataModule,
            useCasesModule,
            pushModule,
            domain,
            customViewModule,
            provideApiClient(),
            chatApp,
            provideChatApiModule(),
            chatData,
            chatRealtime,
            chatDomain,
            chatPushModule
        )

        fun start(context: Context, modules: List<Module> = defaultModules) {
            synchronized(lock) {
                // A second call keeps the first application, with its context and modules; any
                // changed arguments are dropped without notice.
                if (koinApplication == null) {
                    // koinApplication builds a standalone instance that is not registered as the
                    // global Koin, so lookups must go through this holder.
                    koinApplication = koinApplication {
                        androidContext(context)
                        // ERROR: at INFO and below Koin 2.1 times module loading with a
                        // kotlin.time class that newer Kotlin runtimes no longer have.
                        androidLogger(Level.ERROR)
                        modules(modules)
                    }
                }
            }
        }
    }
}
