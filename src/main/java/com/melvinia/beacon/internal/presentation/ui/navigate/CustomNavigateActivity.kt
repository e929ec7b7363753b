package com.melvinia.beacon.internal.presentation.ui.navigate

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvinia.beacon.a
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.core.presentation.livedata.InitChatFromCacheUseCase
import com.melvinia.beacon.core.presentation.livedata.NavigationState
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.inject.modules.NAVIGATE_VIEW_MODEL
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.R
import org.koin.core.qualifier.named
import java.util.UUID

/**
 * Opens the SDK straight on one screen (an article, the previous messages, the Ask side or chat)
 * once the config is fresh and the customer identified; a screen the beacon does not offer, or a
 * failure, opens nothing.
 */
class CustomNavigateActivity : AppCompatActivity(), BaseContract {

    internal lateinit var viewModel: ReducerViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.hs_beacon_Theme)
        super.onCreate(savedInstanceState)
        a.start(this)

        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                getKoin().get<ReducerViewModel>(named(NAVIGATE_VIEW_MODEL)) as T
        }).get(ReducerViewModel::class.java)

        viewModel.bindView(this)
        viewModel.viewState.observe(this) { render(it) }
        if (savedInstanceState == null) {
            val screen = BeaconScreens.valueOf(intent.getStringExtra(EXTRA_SCREEN) ?: BeaconScreens.HOME.name)
            val args = intent.getStringArrayListExtra(EXTRA_ARGS).orEmpty()
            viewModel.dispatch(InitChatFromCacheUseCase.Navigate(BeaconScreenSelector(screen, args), UUID.randomUUID().toString()))
        }
    }

    private fun render(state: ViewState) {
        val next = when (state) {
            // An article's url ends in its id (docs/<beacon>/article/<id>).
            is NavigationState.Article -> ArticleActivity.createIntent(this, Uri.parse(state.url).lastPathSegment.orEmpty())
            NavigationState.Messages -> ConversationsActivity.createIntent(this)
            // The Ask side; a chat the customer is in, or one agents wait for, opens the chat screen.
            NavigationState.Ask -> HomeActivity.createIntent(this, BeaconScreens.ASK)
            NavigationState.Chat -> ChatActivity.createIntent(this)
            NavigationState.Hidden, is ViewState.ErrorState -> null
            else -> return
        }
        next?.let { startActivity(it) }
        NavigateActivityCallback(this)()
    }

    /** The screen asked for is open (or none could be): this one closes. */
    internal fun onUICallback() = finish()

    companion object {
        private const val EXTRA_SCREEN = "com.melvinia.beacon.ui.EXTRA_SCREEN"
        private const val EXTRA_ARGS = "com.melvinia.beacon.ui.EXTRA_ARGS"

        fun createIntent(context: Context, screen: BeaconScreens, args: List<String> = emptyList()): Intent =
            Intent(context, CustomNavigateActivity::class.java)
                .putExtra(EXTRA_SCREEN, screen.name)
                .putStringArrayListExtra(EXTRA_ARGS, ArrayList(args))
    }
}
