/*
 * Hosts the help desk's home: an Answers side with suggested or searched articles, and an Ask side
 * with agents, chat, message and previous-conversation buttons. The two sides appear as tabs or
 * one alone. A ReducerViewModel from Koin gets actions from the launch route, search field, scroll
 * listener, buttons and closed articles. States return through render, which picks the layout and
 * fills both sides, and one-off events go through handle. The query and tabChosen persist between
 * states, so paging uses the current term and the focus mode chooses the tab only once.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.contactform.config.AgentsUi
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.core.livedata.EventObserver
import com.melvinia.beacon.core.livedata.HomeAction
import com.melvinia.beacon.core.livedata.SearchState
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.paging.EndlessScrollListener
import com.melvinia.beacon.internal.presentation.inject.modules.HOME_VIEW_MODEL
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.internal.ui.model.SearchArticlesResult
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.ui.R
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * The SDK's home: an Answers tab (suggested articles, search) and an Ask tab (the team, chat,
 * messages), or only the one the beacon has.
 */
class HomeActivity : AppCompatActivity(), BaseContract {

    private val stringResolver: StringResolver by inject()
    private val beaconColors: BeaconColors by inject()
    /**
     * Supplies the signature sent with GetBeacon and OpenToSearch, and the previous-conversations
     * check in onRestart.
     */
    private val datastore: BeaconDatastore by inject()

    internal lateinit var viewModel: ReducerViewModel
    private lateinit var articleAdapter: ArticleAdapter
    private lateinit var tabs: TabLayout
    private lateinit var searchPaging: EndlessScrollListener
    /**
     * The last submitted search term. Every page the scroll listener loads uses it. It is saved
     * across recreation and is empty when no search is running.
     */
    private var query = ""
    /**
     * Set once a route, the focus mode or a later selectTab has picked a tab, so showBoth no
     * longer picks one itself.
     */
    private var tabChosen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.hs_beacon_Theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_home)
        // On a first start there is no bundle, so the query starts as "".
        query = savedInstanceState?.getString(STATE_QUERY).orEmpty()

        // ViewModelProvider keeps the view model across configuration changes, so Koin (qualifier
        // HOME_VIEW_MODEL) is asked only when none is stored.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                getKoin().get<ReducerViewModel>(named(HOME_VIEW_MODEL)) as T
        }).get(ReducerViewModel::class.java)

        // Must run before the retained list is added back, because articleAdapter is created here.
        setUpViews()
        @Suppress("UNCHECKED_CAST")
        (lastCustomNonConfigurationInstance as? List<ArticleUI>)?.let { articleAdapter.addResults(it) }
        viewModel.bindView(this)
        viewModel.viewState.observe(this) { render(it) }
        viewModel.events.observe(this, EventObserver { handle(it) })
        // Routing runs only on a fresh start, or recreation would repeat the load and launch the
        // routed screens again. The extra holds a BeaconScreens name; no extra gives a null
        // screen, so only loadBeacon runs.
        if (savedInstanceState == null) open(intent.getStringExtra(EXTRA_SCREEN)?.let { BeaconScreens.valueOf(it) },
            intent.getStringArrayListExtra(EXTRA_ARGS).orEmpty())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_QUERY, query)
    }

    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun onRetainCustomNonConfigurationInstance(): Any = articleAdapter.items.toList()

    /** The route the host app opened the help desk on, if any; ANSWERS with a term opens on its search. */
    private fun open(screen: BeaconScreens?, args: List<String>) {
        // Only the first argument counts, and only together with ANSWERS. For example, ANSWERS
        // with ["refund"] searches "refund" at once, while ASK with arguments ignores them and
        // loads the beacon.
        val term = args.firstOrNull()
        if (screen == BeaconScreens.ANSWERS && term != null) {
            query = term
            findViewById<EditText>(R.id.hs_beacon_home_search).setText(term)
            viewModel.dispatch(HomeAction.OpenToSearch(datastore.signature, term))
        } else loadBeacon()
        // A route to a tab also sets tabChosen, so the focus mode does not override it. The
        // contact form and previous messages open on top while the home loads underneath.
        when (screen) {
            BeaconScreens.ASK, BeaconScreens.ANSWERS -> {
                tabChosen = true
                selectTab(if (screen == BeaconScreens.ASK) HomeTab.ASK else HomeTab.ANSWERS)
            }
            BeaconScreens.CONTACT_FORM -> startActivity(SendMessageActivity.createIntent(this))
            BeaconScreens.PREVIOUS_MESSAGES -> startActivity(ConversationsActivity.createIntent(this))
            else -> Unit
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Back on home: a message sent meanwhile is a previous conversation now (the datastore holds
        // it), so the loaded Ask side is shown again.
        if (viewModel.viewState.value is SearchState && datastore.hasPreviousConversations() &&
            findViewById<View>(R.id.hs_beacon_home_previous).visibility != View.VISIBLE) {
            viewModel.dispatch(HomeAction.Reset)
        }
    }

    /**
     * Shared by the first load, the retry button and the Refresh event.
     */
    private fun loadBeacon() = viewModel.dispatch(HomeAction.GetBeacon(datastore.signature))

    private fun setUpViews() {
        tabs = findViewById(R.id.hs_beacon_home_tabs)
        // Tabs are added in HomeTab order, ANSWERS at 0 and ASK at 1, because tab positions are
        // read as HomeTab ordinals in onTabSelected, selectTab and showBoth. Reordering these
        // lines would swap the sides.
        tabs.addTab(tabs.newTab().setText(stringResolver.answersTab()))
        tabs.addTab(tabs.newTab().setText(stringResolver.askTab()))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(HomeTab.values()[tab.position])
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        articleAdapter = ArticleAdapter(
            itemClick = { article -> openArticle(article) },
            cantFindClick = { selectTab(HomeTab.ASK) }
        )
        val articlesLayout = LinearLayoutManager(this)
        // Later pages of a search load as its list scrolls to the end.
        searchPaging = object : EndlessScrollListener(articlesLayout) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Adapter changes are posted because RecyclerView does not allow adapter changes
                // inside a scroll callback.
                view.post {
                    // the loading row takes the cant-find row's place
                    articleAdapter.setCantFind(false)
                    articleAdapter.showLoadingMore()
                }
                // The listener supplies the page number; the term is the last submitted query.
                viewModel.dispatch(HomeAction.DoSearch(query, page))
            }
        }
        // Stays disabled until renderAnswers sees a first page with more results.
        searchPaging.disable()
        findViewById<RecyclerView>(R.id.hs_beacon_home_articles).apply {
            layoutManager = articlesLayout
            adapter = articleAdapter
            addOnScrollListener(searchPaging)
        }

        val search = findViewById<EditText>(R.id.hs_beacon_home_search)
        search.hint = stringResolver.searchHint()
        search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The trimmed text becomes the new query before dispatch, so later pages use the
                // same term.
                query = search.text.toString().trim()
                // Paging stops at once, so a scroll cannot load pages of the old term before the
                // new first page re-arms the listener.
                searchPaging.disable()
                // A blank field sends Reset instead of a search. A new term always starts at page
                // 1.
                viewModel.dispatch(if (query.isEmpty()) HomeAction.Reset else HomeAction.DoSearch(query, 1))
                // Only the search action is consumed; other editor actions fall through to default
                // handling.
                true
            } else false
        }

        findViewById<Button>(R.id.hs_beacon_home_retry).apply {
            text = stringResolver.tryAgain()
            // Retry repeats the beacon load, not the last search.
            setOnClickListener { loadBeacon() }
        }
        findViewById<Button>(R.id.hs_beacon_home_chat).apply {
            text = stringResolver.startChat()
            setOnClickListener { startActivity(ChatActivity.createIntent(this@HomeActivity)) }
        }
        findViewById<Button>(R.id.hs_beacon_home_message).apply {
            text = stringResolver.sendMessage()
            setOnClickListener { startActivity(SendMessageActivity.createIntent(this@HomeActivity)) }
        }
        findViewById<Button>(R.id.hs_beacon_home_previous).apply {
            text = stringResolver.previousMessages()
            setOnClickListener { startActivity(ConversationsActivity.createIntent(this@HomeActivity)) }
        }
    }

    /**
     * Link articles are dispatched by URL, other articles by id.
     */
    private fun openArticle(article: ArticleUI) = viewModel.dispatch(
        if (article.isLink) HomeAction.OpenArticleLink(article.url) else HomeAction.OpenArticle(article.id)
    )

    internal fun render(state: ViewState) {
        // Progress shows for Idle and Loading. The error and empty panels each show only for their
        // own state.
        show(R.id.hs_beacon_home_progress, state == ViewState.Idle || state == ViewState.Loading)
        show(R.id.hs_beacon_home_error, state is ViewState.ErrorState)
        show(R.id.hs_beacon_home_empty, state == SearchState.Empty)
        // The header is coloured and titled only for search states, not for errors.
        if (state is SearchState) renderHeader()
        when (state) {
            is ViewState.ErrorState -> {
                // An error hides the tabs and both sides, leaving the error panel alone.
                tabs.visibility = View.GONE
                show(R.id.hs_beacon_home_answers, false)
                show(R.id.hs_beacon_home_ask, false)
                findViewById<TextView>(R.id.hs_beacon_home_error_text).text = stringResolver.getErrorMessage()
            }
            SearchState.Empty -> findViewById<TextView>(R.id.hs_beacon_home_empty).text = stringResolver.noContent()
            // Shows the Ask side with no data: no agents, and no chat or previous-messages
            // buttons.
            SearchState.Idle -> showOnly(HomeTab.ASK, null)
            is SearchState.Ask -> showOnly(HomeTab.ASK, state)
            is SearchState.AnswerContent -> {
                showOnly(HomeTab.ANSWERS, null)
                renderAnswers(state)
            }
            is SearchState.Answer.WithSuggestions -> showBoth(state.ask, state.answer, state.focusMode)
            is SearchState.Answer.WithSearch -> showBoth(state.ask, state.answer, state.focusMode)
        }
    }

    private fun showOnly(tab: HomeTab, ask: SearchState.Ask?) {
        // With one side there is nothing to switch, so the tabs are hidden.
        tabs.visibility = View.GONE
        renderAsk(ask)
        showTab(tab)
    }

    private fun showBoth(ask: SearchState.Ask, answer: SearchState.AnswerContent, focusMode: FocusMode) {
        tabs.visibility = View.VISIBLE
        renderAsk(ask)
        renderAnswers(answer)
        // The focus mode picks the first tab only; afterwards the user's choice stays.
        if (!tabChosen) {
            tabChosen = true
            selectTab(if (focusMode == FocusMode.ASK_FIRST) HomeTab.ASK else HomeTab.ANSWERS)
        }
        // Shows whichever tab is selected, whether the user or the focus mode chose it.
        showTab(HomeTab.values()[tabs.selectedTabPosition])
    }

    private fun selectTab(tab: HomeTab) {
        // Selecting an unselected tab also fires onTabSelected. The direct showTab covers an
        // already-selected tab, which only fires onTabReselected.
        tabs.getTabAt(tab.ordinal)?.select()
        showTab(tab)
    }

    private fun showTab(tab: HomeTab) {
        show(R.id.hs_beacon_home_answers, tab == HomeTab.ANSWERS)
        show(R.id.hs_beacon_home_ask, tab == HomeTab.ASK)
    }

    private fun renderHeader() {
        findViewById<View>(R.id.hs_beacon_home_header).setBackgroundColor(beaconColors.primaryColor())
        findViewById<TextView>(R.id.hs_beacon_home_title).apply {
            text = stringResolver.getTeamTitle()
            setTextColor(beaconColors.textColor())
        }
        findViewById<TextView>(R.id.hs_beacon_home_subtitle).apply {
            text = stringResolver.getTeamSubtitle()
            setTextColor(beaconColors.textColor())
        }
    }

    private fun renderAsk(ask: SearchState.Ask?) {
        // A null ask uses the default AgentsUi, and names are joined with commas; agents "Ann" and
        // "Bo" read "Ann, Bo".
        val agents = ask?.agents ?: AgentsUi()
        findViewById<TextView>(R.id.hs_beacon_home_agents).text = agents.items.joinToString(", ") { it.name }
        findViewById<TextView>(R.id.hs_beacon_home_agents_status).text =
            if (ask?.chatAgentsAvailable == true) stringResolver.agentsAvailable() else ""
        show(R.id.hs_beacon_home_chat, ask?.chatAgentsAvailable == true)
        show(R.id.hs_beacon_home_previous, ask?.hasPreviousMessages == true)
    }

    private fun renderAnswers(answer: SearchState.AnswerContent) {
        val title = findViewById<TextView>(R.id.hs_beacon_home_answers_title)
        when (answer) {
            is SearchState.AnswerContent.WithSuggestions -> {
                title.text = stringResolver.suggestedArticles()
                // Suggestions replace the whole list; no cant-find row is added for them.
                articleAdapter.clear()
                articleAdapter.addResults(answer.suggestions)
            }
            is SearchState.AnswerContent.WithSearch -> when (val result = answer.searchResult) {
                is SearchArticlesResult.FirstPage -> {
                    // A first page clears the title, replaces the list, and ends it with the
                    // cant-find row.
                    title.text = ""
                    articleAdapter.clear()
                    articleAdapter.addResults(result.docs)
                    articleAdapter.showCantFind()
                    // The listener's next load asks for page 2.
                    if (result.hasMore) searchPaging.reset()
                }
                is SearchArticlesResult.NextPage -> {
                    // Brings back the cant-find row that onLoadMore hid when it showed the loading
                    // row.
                    articleAdapter.setCantFind(true)
                    // Only articles not already shown are added. Shown [a, b] and page [b, c] add
                    // just [c].
                    articleAdapter.addResults(result.docs.filterNot { it in articleAdapter.items })
                    if (result.hasMore) searchPaging.resetLoading() else searchPaging.disable()
                }
                SearchArticlesResult.NoMoreResults, SearchArticlesResult.MoreResultsError -> {
                    // The end of results and a failed later page both restore the cant-find row
                    // and stop further loads.
                    articleAdapter.setCantFind(true)
                    searchPaging.disable()
                }
                is SearchArticlesResult.NoResults, SearchArticlesResult.Empty -> {
                    // No results still offers the cant-find row as the only entry under the
                    // no-results title.
                    title.text = stringResolver.noResults()
                    articleAdapter.clear()
                    articleAdapter.showCantFind()
                }
                is SearchArticlesResult.SearchError -> {
                    // A failed search shows the error as the title over an empty list, without the
                    // cant-find row.
                    title.text = stringResolver.getErrorMessage()
                    articleAdapter.clear()
                }
                else -> Unit
            }
        }
    }

    private fun handle(event: ViewEvent) {
        when (event) {
            is HomeEvent.ShowTab -> selectTab(event.tab)
            // An article of the list (OpenArticle carries its id)
            is HomeEvent.OpenUrl -> startActivityForResult(ArticleActivity.createIntent(this, event.url), REQUEST_ARTICLE)
            // Reloads the beacon with the current signature, like the retry button.
            HomeEvent.Refresh -> loadBeacon()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results of article screens opened by handle are read.
        if (requestCode != REQUEST_ARTICLE) return
        // The extra holds a HomeScreen name. A missing extra or no data gives null.
        val screen = data?.getStringExtra(ArticleActivity.EXTRA_HOME_SCREEN)?.let { HomeScreen.valueOf(it) }
        // ASK maps to the Ask tab and ANSWER to Answers, but only with RESULT_OK; a cancelled
        // article sends ArticlesClosed(null).
        viewModel.dispatch(HomeAction.ArticlesClosed(
            if (resultCode == Activity.RESULT_OK && screen != null) {
                if (screen == HomeScreen.ASK) HomeTab.ASK else HomeTab.ANSWERS
            } else null
        ))
    }

    private fun show(id: Int, visible: Boolean) {
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Request code used to match article results in onActivityResult.
         */
        private const val REQUEST_ARTICLE = 1
        private const val STATE_QUERY = "com.melvinia.beacon.ui.STATE_HOME_QUERY"
        private const val EXTRA_SCREEN = "com.melvinia.beacon.ui.EXTRA_HOME_ROUTE"
        private const val EXTRA_ARGS = "com.melvinia.beacon.ui.EXTRA_HOME_ROUTE_ARGS"

        fun createIntent(context: Context, screen: BeaconScreens? = null, args: List<String> = emptyList()): Intent =
            Intent(context, HomeActivity::class.java)
                .putExtra(EXTRA_SCREEN, screen?.name)
                .putStringArrayListExtra(EXTRA_ARGS, ArrayList(args))
    }
}
