/*
 * Shows the top entry of an article stack that the view model keeps. Each state switches between
 * the progress, content and error panels, and the rating bar is set up once per article. The
 * screen only sends ArticleAction values (open, refresh, back, link, rating choices) to the
 * ReducerViewModel it gets from Koin. It reacts to that model's one-off events by finishing,
 * either plainly or with a result that names the home tab. The first OpenArticle goes out only
 * after the observers are registered, and only on a fresh start.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.core.livedata.EventObserver
import com.melvinia.beacon.core.state.article.ArticleAction
import com.melvinia.beacon.core.state.article.ArticleState
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.widget.rating.RatingView
import com.melvinia.beacon.internal.presentation.extensions.views.handleUrlClicks
import com.melvinia.beacon.internal.presentation.inject.modules.ARTICLE_VIEW_MODEL
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.ui.R
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Help articles, one opened from another: Back returns to the previous one, and the screen closes
 * with the first. A closing choice of the rating (search again, talk to us) goes back to home with
 * the tab to show (EXTRA_HOME_SCREEN).
 */
class ArticleActivity : AppCompatActivity(), BaseContract {

    private val stringResolver: StringResolver by inject()
    /**
     * Read only to decide docsOnly for the rating bar, so turning messaging off takes the talk
     * option's mode away from unrated articles.
     */
    private val datastore: BeaconDatastore by inject()

    /**
     * Assigned in onCreate before any observer or click handler that reads it is registered.
     */
    internal lateinit var viewModel: ReducerViewModel
    private lateinit var ratingView: RatingView
    /** The article (and its rating) the rating bar was last set up for. */
    private var ratingShownFor: ArticleItem.Article? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // takes its attributes.
        setTheme(R.style.hs_beacon_Theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_article)

        // The factory ignores modelClass and returns the Koin instance qualified by
        // ARTICLE_VIEW_MODEL. ViewModelProvider calls it only when this activity has no stored
        // model yet, so a recreated activity gets the same model and stack back.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                getKoin().get<ReducerViewModel>(named(ARTICLE_VIEW_MODEL)) as T
        }).get(ReducerViewModel::class.java)

        ratingView = findViewById(R.id.hs_beacon_article_rating)
        ratingView.bindToArticleContainer(findViewById(R.id.hs_beacon_article_container))
        findViewById<Button>(R.id.hs_beacon_article_retry).apply {
            text = stringResolver.tryAgain()
            // The button is visible only while the top entry is an Error (see render), so Refresh
            // is sent only from that state.
            setOnClickListener { viewModel.dispatch(ArticleAction.Refresh) }
        }

        viewModel.bindView(this)
        viewModel.viewState.observe(this) { render(it) }
        viewModel.events.observe(this, EventObserver { handle(it) })
        // On recreation the retained view model already holds the stack, so no second OpenArticle
        // is sent. An intent without the extra dispatches an empty id.
        if (savedInstanceState == null) {
            viewModel.dispatch(ArticleAction.OpenArticle(intent.getStringExtra(EXTRA_ARTICLE_ID).orEmpty()))
        }
    }

    /**
     * Back does not finish the screen directly. The screen closes only when the view model answers
     * with ClearStackEvent.
     */
    override fun onBackPressed() = viewModel.dispatch(ArticleAction.Back)

    private fun render(state: ViewState) {
        // Only the top of the stack is drawn. For example, ViewState.Hidden or an empty stack
        // gives null, which hides progress, content and retry but shows the error panel with the
        // general message.
        val item = (state as? ArticleState)?.articleStack?.lastOrNull()
        show(R.id.hs_beacon_article_progress, item is ArticleItem.Placeholder)
        show(R.id.hs_beacon_article_content, item is ArticleItem.Article)
        show(R.id.hs_beacon_article_error, item is ArticleItem.NotFound || item is ArticleItem.Error || state == ViewState.Hidden)
        findViewById<TextView>(R.id.hs_beacon_article_error_text).text =
            if (item is ArticleItem.NotFound) stringResolver.articleNotFound() else stringResolver.getErrorMessage()
        show(R.id.hs_beacon_article_retry, item is ArticleItem.Error)
        // Any non-article entry hides the bar and forgets ratingShownFor, so coming back to an
        // article sets the bar up from scratch.
        if (item is ArticleItem.Article) renderArticle(item) else {
            ratingView.visibility = View.GONE
            ratingShownFor = null
        }
    }

    private fun renderArticle(article: ArticleItem.Article) {
        val details = article.articleDetails
        findViewById<TextView>(R.id.hs_beacon_article_name).text = details.name
        findViewById<TextView>(R.id.hs_beacon_article_body).apply {
            text = HtmlCompat.fromHtml(details.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
            // Each tapped url goes to the view model together with this article's
            // linkedArticleIds.
            handleUrlClicks { url -> viewModel.dispatch(ArticleAction.LinkClicked(url, details.linkedArticleIds)) }
        }
        // Data class equality compares both details and feedback, so re-rendering the same state
        // keeps the bar as it is. A change of feedback makes the two unequal and falls through.
        if (article == ratingShownFor) return
        // The previous entry tells a rating given just now apart from one the article already had.
        val before = ratingShownFor
        ratingShownFor = article
        // For example, if before is (id "a", no feedback) and now is (id "a", Positive), the
        // thanks message shows. An article opened already rated has a null or different before, so
        // the bar is hidden.
        when (article.feedback) {
            null -> ratingView.show(
                docsOnly = !datastore.isMessagingEnabled(),
                clickHandlers = RatingView.RatingViewClicks(
                    positiveClick = { viewModel.dispatch(ArticleAction.RatePositive(details.id)) },
                    negativeClick = { viewModel.dispatch(ArticleAction.RateNegative(details.id)) },
                    onSearchClick = { viewModel.dispatch(ArticleAction.AnswerTapped) },
                    onTalkClick = { viewModel.dispatch(ArticleAction.AskTapped) }
                )
            )
            // Rated just now: thanks; an article rated before shows no bar.
            else -> if (before?.articleId == article.articleId && before.feedback == null) {
                ratingView.showThanksForFeedback()
            } else {
                ratingView.visibility = View.GONE
            }
        }
    }

    private fun handle(event: ViewEvent) {
        when (event) {
            // Finishes without setResult, so the caller receives the default RESULT_CANCELED.
            ClearStackEvent -> finish()
            is ViewEvent.Navigate -> {
                // The screen's name goes back as the result so the caller can choose the home tab.
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_HOME_SCREEN, event.screen.name))
                finish()
            }
        }
    }

    private fun show(id: Int, visible: Boolean) {
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object {
        const val EXTRA_ARTICLE_ID = "com.melvinia.beacon.ARTICLE_ID"
        const val EXTRA_HOME_SCREEN = "com.melvinia.beacon.HOME_SCREEN"

        /**
         * The only extra the screen reads on start. Without it, the screen opens an empty id.
         */
        fun createIntent(context: Context, articleId: String): Intent =
            Intent(context, ArticleActivity::class.java).putExtra(EXTRA_ARTICLE_ID, articleId)
    }
}
