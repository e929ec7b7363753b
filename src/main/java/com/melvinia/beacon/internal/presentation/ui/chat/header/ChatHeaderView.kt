/*
 * Draws the chat header inside a MotionLayout from the states and events of an injected store. On
 * creation it looks up the header's child views, wires the back and exit buttons to settable
 * callbacks, tints the header with the theme, and listens for keyboard visibility. render writes
 * texts and avatars for the kind of update a state names. reactTo hands each animation event to a
 * ChatHeaderPresenter, which drives the MotionLayout. saveState and restoreState pass the store's
 * state through a Bundle so it survives recreation.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.LifecycleObserver
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconTextColor
import com.melvinia.beacon.internal.presentation.extensions.views.setTintedDrawable
import com.melvinia.beacon.internal.presentation.mvi.base.CustomViewStateHolder
import com.melvinia.beacon.internal.presentation.mvi.base.ViewRenderer
import com.melvinia.beacon.internal.presentation.mvi.base.ViewStateSaver
import com.melvinia.beacon.internal.presentation.ui.chat.ChatHeaderPresenter
import com.melvinia.beacon.ui.R
import org.koin.core.Koin
import org.koin.core.inject
import org.koin.core.qualifier.named
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import timber.log.Timber

internal class ChatHeaderView(private val root: MotionLayout) : ViewRenderer<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>, BaseContract, LifecycleObserver {

    private val context = root.context
    /**
     * This is resolved through the container from getKoin using the named qualifier, so it is the
     * chat header store registered under that name.
     */
    val store: CustomViewStateHolder<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent> by inject(named("CV_CHAT_HEADER"))
    /**
     * If no callback is set, a click on the button does nothing.
     */
    var onBackClick: ((View) -> Unit)? = null
    var onExitClick: ((View) -> Unit)? = null
    private val theme: BeaconColors by inject()
    private val stringResolver: StringResolver by inject()
    /**
     * This is lazy, so the store is only wrapped on the first save or restore.
     */
    private val bundleDispatcher by lazy { ViewStateSaver(store) }
    private val presenter = ChatHeaderPresenter(root)

    /**
     * Every inject delegate in this class resolves from the container returned here.
     */
    override fun getKoin(): Koin = com.bravirio.de.utils.Helpers.beaconKoin(this)

    init {
        with(root) {
            findViewById<ImageView>(R.id.btnBack).apply {
                contentDescription = stringResolver.getNavigationDescription()
                setOnClickListener {
                    onBackClick?.invoke(it)
                }
            }

            findViewById<ImageView>(R.id.btnExit).apply {
                contentDescription = stringResolver.getNavigationDescription()
                setOnClickListener {
                    onExitClick?.invoke(it)
                }
            }

            // Sets the avatar row to the header configuration before any agents are rendered into
            // it.
            findViewById<AgentsView>(R.id.headerAvatars).apply {
                config = AgentsView.Config.AdaptiveMode.HEADER
            }

            findViewById<TextView>(R.id.title).applyBeaconTextColor(theme)
            findViewById<TextView>(R.id.subtitle1).applyBeaconTextColor(theme)
            findViewById<TextView>(R.id.assignedAgentName).applyBeaconTextColor(theme)
            findViewById<ImageView>(R.id.toolbarHeader).setBackgroundColor(theme.primaryColor())
            findViewById<View>(R.id.headerCollapsibleSection).setBackgroundColor(theme.primaryColor())
            // This tints the existing background drawable of the curved section rather than
            // replacing it, so its shape is kept.
            findViewById<ImageView>(R.id.headerCurvedSection).background.setTint(theme.primaryColor())

            findViewById<ImageView>(R.id.btnBack).setTintedDrawable(R.drawable.hs_beacon_ic_back, theme.iconColor)
            findViewById<ImageView>(R.id.btnExit).setTintedDrawable(R.drawable.hs_beacon_ic_exit, theme.iconColor)
        }

        // The listener and the keyboard check need an Activity, so a non-Activity context skips
        // both steps.
        val activity = (context as? Activity)

        activity?.let {
            KeyboardVisibilityEvent.setEventListener(it, ChatHeaderVisibilityListener(this))
        }

        // If the keyboard is already open when the header is built, ViewCreated makes the reducer
        // post AnimateHide, which reaches reactTo and hides the header. Otherwise the header only
        // reacts to keyboard changes reported later.
        with(activity) {
            if (this != null && com.bravirio.de.utils.Helpers.isKeyboardShown(this)) {
                store.dispatchAction(ChatHeaderAction.ViewCreated)
            }
        }
    }

    override fun render(state: ChatHeaderViewState) {
        // States that report themselves invalid are only logged, so nothing is drawn from them.
        if (!state.isInvalid()) {
            when (state.chatHeaderViewStateUpdate) {
                // Both updates carry the team title, subtitle and agents, so they share one
                // drawing path. A null agent list leaves the avatar row as it was.
                ChatHeaderViewStateUpdate.AGENTS,
                ChatHeaderViewStateUpdate.AGENT_LEFT -> {
                    with(root) {
                        findViewById<TextView>(R.id.title).text = state.title
                        findViewById<TextView>(R.id.subtitle1).text = state.subtitle1
                        state.agents?.let {
                            findViewById<AgentsView>(R.id.headerAvatars).renderAgents(it)
                        }
                    }
                }

                ChatHeaderViewStateUpdate.AGENT_ASSIGNED -> {
                    with(root) {
                        findViewById<TextView>(R.id.assignedAgentName).text = state.assignedAgentName
                        state.assignedAgent?.let {
                            // The avatar view gets both the photo and the initials; null initials
                            // become an empty string.
                            findViewById<AvatarView>(R.id.assignedAgent).renderAvatarOrInitials(
                                it.photo,
                                it.initials.orEmpty()
                            )
                        }
                    }
                }

                // Only the title is rewritten, which matches the reducer changing only the title
                // on an end.
                ChatHeaderViewStateUpdate.ENDED -> {
                    with(root) {
                        findViewById<TextView>(R.id.title).text = state.title
                    }
                }

                ChatHeaderViewStateUpdate.INVALID -> {
                    // Nothing to render
                }
            }
        } else {
            Timber.d("ChatHeaderViewState ignored as it was invalid")
        }
    }

    /**
     * Each event maps to exactly one presenter animation, and the when covers every event subtype.
     */
    override fun reactTo(event: ChatHeaderEvent) {
        when (event) {
            ChatHeaderEvent.AnimateAgentAssigned -> {
                presenter.animateAgentAssigned()
            }
            is ChatHeaderEvent.AnimateAgentLeft -> {
                presenter.animateAgentLeft(event.hasAgents)
            }
            ChatHeaderEvent.AnimateExpand -> {
                presenter.animateExpand()
            }
            ChatHeaderEvent.AnimateCollapse -> {
                presenter.animateCollapse()
            }
            ChatHeaderEvent.AnimateEnded -> {
                presenter.animateEnded()
            }
            ChatHeaderEvent.AnimateHide -> {
                presenter.animateHide()
            }
        }
    }

    /**
     * Both calls go through bundleDispatcher, which is built around the same store that render and
     * reactTo are driven from.
     */
    fun saveState(outState: Bundle) {
        bundleDispatcher.saveState(outState)
    }

    fun restoreState(savedInstanceState: Bundle) {
        bundleDispatcher.restoreState(savedInstanceState)
    }
}
