/*
 * Declares the Koin modules for live chat: its state manager, its API on the shared Retrofit,
 * local storage in Room and preferences, the Pusher connection and its listeners, the chat use
 * cases and reducers, and the chat side of push. Stores, the database, the Pusher client and the
 * services are singles shared by every consumer. Most use cases and the reducers are factories,
 * built anew on each lookup. provideChatApiModule needs networkModule's Retrofit, and
 * chatPushModule supplies the filter that pushModule's router looks up, so these modules work only
 * when loaded alongside those.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import androidx.room.Room
import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.chat.local.ChatEventMapper
import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.chat.local.ChatPrefsStore
import com.melvinia.beacon.chat.local.ChatRepository
import com.melvinia.beacon.chat.local.ChatTokenProvider
import com.melvinia.beacon.chat.local.UserRepository
import com.melvinia.beacon.chat.local.UuidChatIdGenerator
import com.melvinia.beacon.chat.realtime.usecase.AgentTypingUseCase
import com.melvinia.beacon.chat.realtime.usecase.MessageAddedUseCase
import com.melvinia.beacon.chat.realtime.usecase.MessageCountCheckerUseCase
import com.melvinia.beacon.chat.realtime.usecase.PusherAuthUseCase
import com.melvinia.beacon.chat.realtime.usecase.RemoveEventUseCase
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.data.realtime.pusher.PresenceChannelListener
import com.melvinia.beacon.internal.data.realtime.pusher.PrivateChannelListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.chat.notification.push.ChatPushMessagingHandler
import com.melvinia.beacon.chat.notification.push.PushMessageFilter
import com.melvinia.beacon.internal.domain.usecase.chat.AddLineItemUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.ChatLimitEvaluator
import com.melvinia.beacon.internal.domain.usecase.chat.ChatNotificationCanceller
import com.melvinia.beacon.internal.domain.usecase.chat.CreateChatUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.RemoveChatDataUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.SendAttachmentUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.push.ChatAgentReplyPushUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.push.ChatEndedPushUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.push.ChatInactivityPushUseCase
import com.melvinia.beacon.internal.presentation.inject.modules.CHAT_PUSH_FILTER
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityForegroundStatusMonitor
import com.melvinia.beacon.notifications.ChatNotifier
import com.melvinia.beacon.presentation.chat.HelpBot
import com.melvinia.beacon.attachment.download.AttachmentDownloadUseCase
import com.melvinia.beacon.internal.presentation.mvi.base.CustomViewStateHolder
import com.melvinia.beacon.internal.presentation.mvi.base.ViewStateHolder
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer
import com.melvinia.beacon.internal.presentation.ui.chat.Action
import com.melvinia.beacon.internal.presentation.ui.chat.ChatEffect
import com.melvinia.beacon.internal.presentation.ui.chat.ChatReducer
import com.melvinia.beacon.internal.presentation.ui.chat.State
import org.koin.core.qualifier.named
import com.melvinia.beacon.internal.domain.usecase.chat.ChatAgentAvailabilityUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.ChatValidateEmailUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.CustomerTypingUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.GetChatTokenUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.HelpBotTypingUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.InitChatFromCacheUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.InitChatFromRemoteUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.InitChatUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.RefreshEventsUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.SendChatMessageUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.SendChatToServerUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.StartChatUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.UploadEventsPostChatCreationUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.UserEndsChatUseCase
import com.melvinia.beacon.network.config.MoshiJsonConverter
import com.melvinia.beacon.presentation.chat.ChatStateManager
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import retrofit2.Retrofit

val chatApp = module {
    // One ChatStateManager per container, shared by every consumer.
    single { ChatStateManager(get()) }
}

/**
 * The chat calls go through the SDK's Retrofit (networkModule).
 */
fun provideChatApiModule() = module {
    // Fails on first lookup unless networkModule, which registers the Retrofit, is loaded.
    single { get<Retrofit>().create(ChatApiService::class.java) }
    single { ChatApiClient(get(), get(), androidContext().contentResolver) }
}

val chatData = module {
    single<ChatCache> { ChatPrefsStore(androidContext()) }
    // There is one database per container, stored as beacon_chat.db in the app's database
    // directory. Every DAO definition below comes from this same instance.
    single { Room.databaseBuilder(androidContext(), ChatDatabase::class.java, "beacon_chat.db").build() }
    single { get<ChatDatabase>().chatEnvelopeDao() }
    single { get<ChatDatabase>().chatEventDao() }
    single { get<ChatDatabase>().userDao() }
    single { get<ChatDatabase>().attachmentDao() }
    single { get<ChatDatabase>().unfurledMediaDao() }
    single { ChatEventMapper() }
    single { UserRepository(get(), get()) }
    // Repositories are singles built from the DAOs above, so every use case works against the same
    // repository.
    single { ChatRepository(get(), get(), get(), get(), get()) }
    single { ChatEventRepository(get(), get(), get(), get(), get(), get(), get()) }
    // Bound as ChatTokenProvider; consumers of that interface get UuidChatIdGenerator.
    single<ChatTokenProvider> { UuidChatIdGenerator() }
    single { ChatErrorHandler() }
}

/**
 * Pusher (key, host, port and TLS from the system properties beacon.pusher.*, by default a
 * placeholder host over TLS, as ApiConfig's), its channel listeners
 * sharing one RealtimeEventHandler, and the event synchroniser.
 */
val chatRealtime = module {
    // PusherAuthUseCase is built inline with the shared Moshi converter, so it has no definition
    // of its own and cannot be injected elsewhere.
    single { PusherAuthorizer(PusherAuthUseCase(get(), MoshiJsonConverter)) }
    // Each setting reads a system property and falls back to the default shown. Both ports read
    // beacon.pusher.port: when it is unset, ws uses 80 and wss uses 443; when it is set to 6001,
    // both use 6001. A non-numeric port throws NumberFormatException when the client is built. TLS
    // is on only when beacon.pusher.tls equals true, ignoring case.
    single {
        Pusher(
            System.getProperty("beacon.pusher.key", "beacon"),
            PusherOptions()
                .setHost(System.getProperty("beacon.pusher.host", "ws.beacon.example"))
                .setWsPort(System.getProperty("beacon.pusher.port", "80").toInt())
                .setWssPort(System.getProperty("beacon.pusher.port", "443").toInt())
                .setUseTLS(System.getProperty("beacon.pusher.tls", "true").toBoolean())
                .setChannelAuthorizer(get<PusherAuthorizer>())
        )
    }
    single { RealtimeEventHandler(get(), get(), get(), get(), get(), get()) }
    single { PresenceChannelListener(get()) }
    single { PrivateChannelListener(get()) }
    single { PusherService(get(), get(), get(), get(), get(), MoshiJsonConverter) }
    single { ChatEventSynchronizerService(get(), get(), get()) }
    factory { MessageAddedUseCase(get(), get()) }
    factory { MessageCountCheckerUseCase(get(), get(), get()) }
    // Unlike the other realtime use cases this one is a single, so every consumer shares one
    // instance and anything it keeps between calls.
    single { AgentTypingUseCase(get(), get(), get()) }
    factory { RemoveEventUseCase(get()) }
}

/**
 * Factories: each lookup builds a new use case, with its dependencies resolved at that moment.
 */
val chatDomain = module {
    factory { ChatAgentAvailabilityUseCase(get(), get()) }
    factory { AddLineItemUseCase(get(), get()) }
    factory { RefreshEventsUseCase(get(), get(), get()) }
    factory { StartChatUseCase(get(), get(), get(), get()) }
    factory { GetChatTokenUseCase(get(), get()) }
    factory { HelpBotTypingUseCase(get()) }
    factory { SendChatMessageUseCase(get(), get(), get(), get(), get()) }
    factory { InitChatFromCacheUseCase(get(), get(), get(), get(), get(), get()) }
    factory { InitChatFromRemoteUseCase(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { InitChatUseCase(get(), get()) }
    factory { UserEndsChatUseCase(get(), get()) }
    factory { CustomerTypingUseCase(get(), get()) }
    factory { ChatValidateEmailUseCase(get(), get()) }
    factory { SendChatToServerUseCase(get(), get(), get()) }
    factory { UploadEventsPostChatCreationUseCase(get(), get(), get()) }
    factory { CreateChatUseCase(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { SendAttachmentUseCase(get(), get(), get(), get()) }
    factory { RemoveChatDataUseCase(get(), get(), get(), get()) }
    factory { ChatNotificationCanceller(get(), get()) }
    factory { ChatLimitEvaluator() }
    factory { HelpBot(get(), get(), get()) }
    factory { AttachmentDownloadUseCase(get(), get(), get(), get()) }
    // Twenty dependencies are resolved by type. Each lookup builds a new reducer, so every
    // ViewStateHolder below has its own.
    factory { ChatReducer(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    // Registered without a qualifier. Koin keys definitions by class without type arguments, so
    // another unqualified ViewStateHolder definition would clash with this one.
    factory { ViewStateHolder<Action, State, ChatEffect>("Chat", get<ChatReducer>()) }
    // ChatHeaderReducer is built inline, so it has no definition of its own. Lookups must use the
    // CV_CHAT_HEADER qualifier, which is also the label passed to the holder.
    factory(named("CV_CHAT_HEADER")) { CustomViewStateHolder("CV_CHAT_HEADER", ChatHeaderReducer(get())) }
}

/**
 * The chat side of push: the filter the push router hands chat pushes to, its use cases and the
 * chat notifications.
 */
val chatPushModule = module {
    // A single: every consumer shares this one monitor and any state it holds.
    single { ChatActivityForegroundStatusMonitor() }
    single { ChatNotifier(androidContext(), get(), get(), get(), get()) }
    factory { ChatAgentReplyPushUseCase(get(), get(), get(), get()) }
    factory { ChatInactivityPushUseCase(get(), get(), get()) }
    factory { ChatEndedPushUseCase(get(), get(), get(), get()) }
    // Registered as PushMessageFilter under CHAT_PUSH_FILTER; this is the definition pushModule's
    // PushMessageRouter looks up, so the names must match.
    single<PushMessageFilter>(named(CHAT_PUSH_FILTER)) { ChatPushMessagingHandler(get(), get(), get(), get()) }
}
