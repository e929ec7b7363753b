/*
 * Lists, as one closed set, the actions a home view can send: reset, search a query at a given
 * page, load with a signature, open search or articles, and report that articles were closed.
 */
package com.melvinia.beacon.core.livedata

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab

internal sealed class HomeAction : ViewAction {
    /**
     * A singleton object, because a reset carries no data.
     */
    object Reset : HomeAction()
    data class DoSearch(
        val query: String,
        val page: Int
    ) : HomeAction()

    data class GetBeacon(
        val signature: String = ""
    ) : HomeAction()

    data class OpenToSearch(
        val signature: String,
        val searchTerm: String
    ) : HomeAction()

    data class OpenArticleLink(
        val url: String
    ) : HomeAction()

    data class OpenArticle(
        val url: String
    ) : HomeAction()

    data class ArticlesClosed(
        val destinationHomeTab: HomeTab?
    ) : HomeAction()
}
