package com.melvinia.beacon.internal.presentation.inject.modules.chat

import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.chat.local.ChatPrefsStore
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.domain.usecase.chat.ChatAgentAvailabilityUseCase
import com.melvinia.beacon.presentation.chat.ChatStateManager
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import retrofit2.Retrofit

val chatApp = module {
    single { ChatStateManager(get()) }
}

/**
 * The chat calls go through the SDK's Retrofit (networkModule).
 */
fun provideChatApiModule() = module {
    single { get<Retrofit>().create(ChatApiService::class.java) }
    single { ChatApiClient(get(), get(), androidContext().contentResolver) }
}

val chatData = module {
    single<ChatCache> { ChatPrefsStore(androidContext()) }
}

/**
 * Pusher and the event synchroniser are defined with the chat realtime layer.
 */
val chatRealtime = module { }

val chatDomain = module {
    factory { ChatAgentAvailabilityUseCase(get(), get()) }
}

val chatPushModule = module { }
