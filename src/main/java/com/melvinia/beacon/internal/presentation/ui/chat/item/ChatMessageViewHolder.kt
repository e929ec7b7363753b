/*
 * Renders a customer chat message in three parts: linkified body text, a margin chosen by whether
 * the message is grouped, and a bubble whose style and click handling depend on the send status. A
 * failed message gets a visible error line, a failed-style bubble and a click listener that passes
 * the event to failsListener through a throttler. Every other status clears all three of these.
 * Views are reached through typed getters that read from an id cache.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.Throttler
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.showView
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMessageEvent
import com.melvinia.beacon.ui.R

internal class ChatMessageViewHolder(
    private val containerView: View,
    private val failsListener: (ChatMessageEvent) -> Unit
) : ChatViewHolder<ChatMessageEvent>(containerView), BaseContract {

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * The listener created for a failed message reaches this field through the holder, so repeated
     * taps on one row all pass through this single throttler.
     */
    private val throttler: Throttler = Throttler(1000)

    /**
     * The resolver is fetched from Koin on first access, with no locking, and only the failed
     * branch ever reads it.
     */
    private val statusTextLazy = lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<StringResolver>()
    }

    /**
     * Each typed getter goes through the cache on every access; if the layout lacks the id,
     * casting the null result throws.
     */
    private val rootContainer: ConstraintLayout
        get() = findCachedViewById(R.id.chatItemRootContainer) as ConstraintLayout

    private val messageView: AppCompatTextView
        get() = findCachedViewById(R.id.chatItemMessage) as AppCompatTextView

    private val statusTextView: TextView
        get() = findCachedViewById(R.id.chatItemStatusText) as TextView

    private val bubbleView: FrameLayout
        get() = findCachedViewById(R.id.chatItemBubble) as FrameLayout

    // Looks views up once and keeps them by id for later binds.
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = containerView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Each step writes only its own views, and renderBackground sets the listener, status line and
     * background in both branches, so nothing from an item bound earlier survives this bind.
     */
    override fun bind(item: ChatMessageEvent) {
        renderBody(item)
        setContainerMargin(rootContainer, item.isGrouped)
        renderBackground(item)
    }

    private fun renderBody(item: ChatMessageEvent) {
        with(messageView) {
            text = item.message.linkifyWithoutFromHtml()
            // LinkMovementMethod lets taps on the links in the linkified text reach those links.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun renderBackground(item: ChatMessageEvent) {
        when (item.status) {
            ChatEventStatus.FAILED -> {
                rootContainer.setOnClickListener(
                    ChatMessageClickListener(
                        this,
                        item
                    )
                )

                statusTextView.run {
                    showView()
                    text = statusTextLazy.value.getErrorMessage()
                }
                // When isGrouped is true this picks the normal failed bubble; when it is false it
                // picks the initial failed bubble.
                bubbleView.background = when (item.isGrouped) {
                    true -> rootContainer.context.getDrawable(R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg)
                    false -> rootContainer.context.getDrawable(R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg)
                }
            }
            else -> {
                // Clearing the listener and hiding the status line undo a failed bind, so a view
                // last bound to a failed message stops being clickable and stops showing the
                // error.
                rootContainer.setOnClickListener(null)
                statusTextView.run {
                    hide()
                }
                bubbleView.background = when (item.isGrouped) {
                    true -> rootContainer.context.getDrawable(R.drawable.hs_beacon_customer_chat_normal_bubble_bg)
                    false -> rootContainer.context.getDrawable(R.drawable.hs_beacon_customer_chat_initial_bubble_bg)
                }
            }
        }
    }

    private class ChatMessageClickListener(
        private val message: ChatMessageViewHolder,
        private val event: ChatMessageEvent
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            message.throttler.throttle {
                message.failsListener(event)
            }
        }
    }
}
