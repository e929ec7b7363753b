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
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Names of the screens' view models.
 */
const val HOME_VIEW_MODEL = "HOME"
const val NAVIGATE_VIEW_MODEL = "NAVIGATE"
const val ARTICLE_VIEW_MODEL = "ARTICLE"

val appModule = module {
    single { StringResolver(androidContext(), get()) }
    single { BeaconColors(androidContext(), get()) }
    single { ExternalLinkHandler(androidContext()) }
}

val dataModule = module {
    single<BeaconDatastore> { PrefsBeaconStore(androidContext()) }
    single<CookieDatastore> { SharedPrefsCookieStore(androidContext()) }
    single { TimelineCache }
}

val domain = module {
    single { BeaconArticlesSuggestionConverter() }
}

val useCasesModule = module {
    factory { RefreshConfigUseCase(get()) }
    factory { IdentifyCustomerUseCase(get(), get()) }
    factory { GetArticleSuggestionsUseCase(get(), get(), get()) }
    factory { ArticleSearchUseCase(get(), get()) }
    factory { GetArticleDetailsUseCase(get(), get()) }
    factory { RateArticleUseCase(get()) }
    factory { HomeInitUseCase(get(), get(), get(), get(), get()) }
    factory { CustomNavigateHelper(get(), get(), get(), get(), get()) }
}

/**
 * One reducer and view model per screen; a screen asks for its view model by name.
 */
val customViewModule = module {
    factory { HomeReducer(get(), get(), get(), get(), get(), get()) }
    factory { CustomNavigateReducer(get()) }
    factory { ArticleReducer(get(), get(), get(), get()) }
    factory(named(HOME_VIEW_MODEL)) { ReducerViewModel(get<HomeReducer>()) }
    factory(named(NAVIGATE_VIEW_MODEL)) { ReducerViewModel(get<CustomNavigateReducer>()) }
    factory(named(ARTICLE_VIEW_MODEL)) { ReducerViewModel(get<ArticleReducer>()) }
}

/**
 * Push notifications join in with the notification jobs.
 */
val pushModule = module { }
