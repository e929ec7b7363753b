/*
 * Declares the Koin modules for help articles, conversations, screens and push notifications. A
 * single gives one shared instance per Koin container, built on first lookup. A factory builds a
 * new instance on every lookup, so no two callers share a use case, reducer or view model. Each
 * get() is resolved by the type of the parameter it fills. androidContext() needs the application
 * context to have been given to Koin at start. pushModule looks up the chat push filter that
 * chatPushModule registers, so both must be loaded together.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.article.search.ArticleSearchUseCase
import com.melvinia.beacon.article.search.GetArticleDetailsUseCase
import com.melvinia.beacon.article.search.GetArticleSuggestionsUseCase
import com.melvinia.beacon.article.search.RateArticleUseCase
import com.melvinia.beacon.cache.TimelineCache
import com.melvinia.beacon.data.cookie.SharedPrefsCookieStore
import com.melvinia.beacon.internal.core.api.cookie.CookieDatastore
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.domain.usecase.HomeInitUseCase
import com.melvinia.beacon.internal.domain.usecase.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.domain.usecase.RefreshConfigUseCase
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateHelper
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateReducer
import com.melvinia.beacon.network.config.PrefsBeaconStore
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.melvinia.beacon.chat.notification.ChannelsCreator
import com.melvinia.beacon.chat.notification.ChatNotificationManager
import com.melvinia.beacon.chat.notification.NotificationChannelsCreator
import com.melvinia.beacon.chat.notification.NotificationPoster
import com.melvinia.beacon.chat.notification.PushPayloadParser
import com.melvinia.beacon.chat.notification.PushSubscriptionDelegate
import com.melvinia.beacon.chat.notification.builder.BasicNotificationHandler
import com.melvinia.beacon.chat.notification.builder.MessagingNotificationHandler
import com.melvinia.beacon.chat.notification.builder.NotificationBuilder
import com.melvinia.beacon.chat.notification.push.ConversationPushHandler
import com.melvinia.beacon.chat.notification.push.PushMessageRouter
import com.melvinia.beacon.notifications.ConversationNotifier
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import com.melvinia.beacon.conversation.usecase.ConversationAttachmentUploaderUseCase
import com.melvinia.beacon.conversation.usecase.SendReplyUseCase
import com.melvinia.beacon.conversation.usecase.ConversationNotificationCanceller
import com.melvinia.beacon.conversation.usecase.GetConversationThreadsUseCase
import com.melvinia.beacon.conversation.usecase.GetConversationUseCase
import com.melvinia.beacon.conversation.usecase.GetConversationsUseCase
import com.melvinia.beacon.conversation.usecase.CreateConversationUseCase
import com.melvinia.beacon.conversation.usecase.MarkConversationThreadAsReadUseCase
import com.melvinia.beacon.conversation.usecase.SetEmailForConversationsUseCase
import com.melvinia.beacon.conversation.usecase2.ShowPreviousMessagesUseCase
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsReducer
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyReducer
import com.melvinia.beacon.attachment.download.ThreadAttachmentDownloadUseCase
import com.melvinia.beacon.data.draft.DraftStore
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.network.config.MoshiJsonConverter
import org.koin.dsl.module
import com.melvinia.beacon.attachment.download.AttachmentUriMapper
import com.melvinia.beacon.conversation.usecase2.LoadMessageFormUseCase
import com.melvinia.beacon.conversation.usecase2.SendMessageUseCase
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationReducer
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer

/**
 * Names of the screens' view models.
 */
const val HOME_VIEW_MODEL = "HOME"
/**
 * Each name here is a Koin qualifier in customViewModule. ReducerViewModel is registered several
 * times under one type, and only these names tell the definitions apart, so a screen must request
 * its view model with the same constant.
 */
const val NAVIGATE_VIEW_MODEL = "NAVIGATE"
const val ARTICLE_VIEW_MODEL = "ARTICLE"
const val MESSAGE_VIEW_MODEL = "MESSAGE"
const val CONVERSATIONS_VIEW_MODEL = "CONVERSATIONS"
const val CONVERSATION_VIEW_MODEL = "CONVERSATION"
const val REPLY_VIEW_MODEL = "REPLY"

val appModule = module {
    // StringResolver and BeaconColors take their second argument from whichever loaded module
    // provides its type; if no module does, the first lookup of either throws.
    single { StringResolver(androidContext(), get()) }
    single { BeaconColors(androidContext(), get()) }
    single { ExternalLinkHandler(androidContext()) }
    single { AttachmentHelper(androidContext()) }
}

val dataModule = module {
    // Registered under the interface alone, so consumers must ask for BeaconDatastore; a lookup of
    // PrefsBeaconStore itself finds no definition.
    single<BeaconDatastore> { PrefsBeaconStore(androidContext()) }
    single<CookieDatastore> { SharedPrefsCookieStore(androidContext()) }
    // TimelineCache is referenced, not constructed, so every lookup returns that same object.
    single { TimelineCache }
    // MoshiJsonConverter is passed directly rather than through get(), so it need not be
    // registered in any module.
    single { DraftStore(androidContext(), MoshiJsonConverter) }
}

val domain = module {
    single { BeaconArticlesSuggestionConverter() }
}

/**
 * Factories: each injection gets a new use case. Dependencies are resolved when the use case is
 * built, so a missing definition shows up on first request rather than at start-up.
 */
val useCasesModule = module {
    factory { RefreshConfigUseCase(get()) }
    factory { IdentifyCustomerUseCase(get(), get()) }
    factory { GetArticleSuggestionsUseCase(get(), get(), get()) }
    factory { ArticleSearchUseCase(get(), get()) }
    factory { GetArticleDetailsUseCase(get(), get()) }
    factory { RateArticleUseCase(get()) }
    factory { HomeInitUseCase(get(), get(), get(), get(), get()) }
    factory { CustomNavigateHelper(get(), get(), get(), get(), get()) }
    factory { ConversationAttachmentUploaderUseCase(get()) }
    factory { SendReplyUseCase(get(), get(), get(), get(), get(), get()) }
    factory { ThreadAttachmentDownloadUseCase(get(), get()) }
    factory { GetConversationsUseCase(get()) }
    factory { CreateConversationUseCase(get(), get(), get(), get(), get()) }
    factory { ShowPreviousMessagesUseCase(get(), get()) }
    factory { SetEmailForConversationsUseCase(get(), get()) }
    factory { GetConversationUseCase(get(), get()) }
    factory { GetConversationThreadsUseCase(get()) }
    factory { MarkConversationThreadAsReadUseCase(get()) }
    factory { ConversationNotificationCanceller(get()) }
    factory { AttachmentUriMapper(androidContext()) }
    factory { LoadMessageFormUseCase(get(), get(), get()) }
    factory { SendMessageUseCase(get(), get(), get(), get()) }
}

/**
 * One reducer and view model per screen; a screen asks for its view model by name.
 */
val customViewModule = module {
    // Reducers are factories, so each view model built below wraps its own reducer and no two
    // share one.
    factory { HomeReducer(get(), get(), get(), get(), get(), get()) }
    factory { CustomNavigateReducer(get()) }
    factory { ArticleReducer(get(), get(), get(), get()) }
    factory { ConversationsReducer(get(), get()) }
    factory { ComposeReplyReducer(get(), get(), get(), get()) }
    // A new ReducerViewModel wrapping a new HomeReducer is built on every lookup of this name, so
    // a second lookup does not return the first instance and the caller must keep the one it got.
    // The explicit type argument chooses which registered reducer is injected.
    factory(named(HOME_VIEW_MODEL)) { ReducerViewModel(get<HomeReducer>()) }
    factory(named(NAVIGATE_VIEW_MODEL)) { ReducerViewModel(get<CustomNavigateReducer>()) }
    factory(named(ARTICLE_VIEW_MODEL)) { ReducerViewModel(get<ArticleReducer>()) }
    factory { SendMessageReducer(get(), get(), get(), get()) }
    factory { ConversationReducer(get(), get(), get(), get(), get(), get()) }
    factory(named(MESSAGE_VIEW_MODEL)) { ReducerViewModel(get<SendMessageReducer>()) }
    factory(named(CONVERSATIONS_VIEW_MODEL)) { ReducerViewModel(get<ConversationsReducer>()) }
    factory(named(CONVERSATION_VIEW_MODEL)) { ReducerViewModel(get<ConversationReducer>()) }
    factory(named(REPLY_VIEW_MODEL)) { ReducerViewModel(get<ComposeReplyReducer>()) }
}

/**
 * Name of the chat side's push filter (ChatPushMessagingHandler), defined with the chat layer.
 */
const val CHAT_PUSH_FILTER = "CHAT_PUSH"

/**
 * Push notifications: channels, the poster, the notification builder (inline replies need API 24),
 * the conversation side of the push router and the push-token subscription.
 */
val pushModule = module {
    // Registered so that classes taking a NotificationManager receive it through get() like any
    // other dependency.
    single { androidContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    // Bound as ChannelsCreator only; the concrete class has no definition of its own.
    single<ChannelsCreator> { NotificationChannelsCreator(get(), get()) }
    single { NotificationPoster(get(), get()) }
    // Chosen once, when the single is first built: MessagingNotificationHandler from API 24 (N)
    // on, BasicNotificationHandler below it. A device on API 23 therefore gets
    // BasicNotificationHandler for the container's life.
    single<NotificationBuilder> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MessagingNotificationHandler(androidContext(), get(), get(), get())
        } else {
            BasicNotificationHandler(androidContext(), get(), get(), get())
        }
    }
    single { PushPayloadParser() }
    single { ConversationNotifier(androidContext(), get(), get(), get()) }
    single { ConversationPushHandler(get()) }
    // The second argument is the PushMessageFilter that chatPushModule registers under
    // CHAT_PUSH_FILTER; if that module is not loaded, building the router fails on first lookup.
    single { PushMessageRouter(get(), get(named(CHAT_PUSH_FILTER))) }
    // Consumers ask for ChatNotificationManager and receive this single PushSubscriptionDelegate.
    single<ChatNotificationManager> { PushSubscriptionDelegate(get(), get(), get(), get()) }
}
