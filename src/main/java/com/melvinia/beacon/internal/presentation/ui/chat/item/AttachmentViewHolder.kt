/*
 * Binds a chat row for an attachment's name, choosing on each bind between a failed-upload state
 * and a normal link state. A failed row sends a tap anywhere to the upload-failure callback and
 * leaves the name inert. Otherwise only the name is tappable, and it opens the attachment through
 * the throttler. Views are looked up once and reused, so each branch resets every listener, color
 * and visibility that the other branch sets.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.Throttler
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.showView
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import org.koin.core.inject

/**
 * The default Throttler() is evaluated on each construction, so each holder gets its own unless
 * one is passed in.
 */
internal class AttachmentViewHolder(
    override val containerView: View,
    private val onOpenAttachment: (AttachmentEvent) -> Unit,
    private val attachmentUploadFailsListener: (AttachmentEvent) -> Unit,
    private val throttler: Throttler = Throttler()
) : ChatViewHolder<AttachmentEvent>(containerView),
    LayoutContainer,
    BaseContract {

    private val stringProvider: StringResolver by inject()
    /**
     * Each view is found once at construction, so the layout must have every id; a null result
     * fails these non-null fields before any bind.
     */
    private val attachmentName: TextView = containerView.findViewById(R.id.attachmentName)
    private val chatItemRootContainer: ViewGroup = containerView.findViewById(R.id.chatItemRootContainer)
    private val chatItemStatusText: TextView = containerView.findViewById(R.id.chatItemStatusText)
    private val chatItemBubble: View = containerView.findViewById(R.id.chatItemBubble)

    override fun bindEvent(event: AttachmentEvent) {
        attachmentName.text = event.name

        when (event.status) {
            ChatEventStatus.FAILED -> {
                chatItemRootContainer.setOnClickListener { attachmentUploadFailsListener(event) }
                attachmentName.setOnClickListener(null)
                // setOnClickListener(null) does not undo the clickable flag that an earlier
                // listener set, so the flag is cleared explicitly after a normal bind.
                attachmentName.isClickable = false
                attachmentName.setTextColor(
                    ContextCompat.getColor(
                        chatItemRootContainer.context,
                        R.color.hs_beacon_chat_end_text_header_color
                    )
                )

                chatItemStatusText.text = stringProvider.getFailedText()
                chatItemStatusText.showView()
                // setContainerMargin gets event.isOutgoing and both failed-bubble actions, and
                // decides which one runs.
                chatItemRootContainer.setContainerMargin(
                    event.isOutgoing, {
                        chatItemBubble.background = chatItemRootContainer.context.getDrawable(
                            R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
                        )
                    }, {
                        chatItemBubble.background = chatItemRootContainer.context.getDrawable(
                            R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
                        )
                    }
                )
            }
            else -> {
                chatItemStatusText.hide()
                chatItemRootContainer.setOnClickListener(null)
                // This is the same reason as for the name above: clearing the listener alone
                // leaves the row clickable.
                chatItemRootContainer.isClickable = false
                // Setting the listener makes the name clickable again after a failed bind, and
                // taps are routed through throttler.throttle.
                attachmentName.setOnClickListener {
                    throttler.throttle { onOpenAttachment(event) }
                }

                attachmentName.setTextColor(
                    ContextCompat.getColor(
                        chatItemRootContainer.context,
                        R.color.hs_beacon_text_link_color
                    )
                )
                chatItemRootContainer.setContainerMargin(
                    event.isOutgoing, {
                        chatItemBubble.background = chatItemRootContainer.context.getDrawable(
                            R.drawable.hs_beacon_customer_chat_normal_bubble_bg
                        )
                    }, {
                        chatItemBubble.background = chatItemRootContainer.context.getDrawable(
                            R.drawable.hs_beacon_customer_chat_initial_bubble_bg
                        )
                    }
                )
            }
        }
    }

    companion object {
        /**
         * The listener a failed row's tap hands its event to (ChatActionClickListener).
         */
        @JvmStatic
        fun getOnAttachmentUploadFailsListener(holder: AttachmentViewHolder) = holder.attachmentUploadFailsListener
    }
}
