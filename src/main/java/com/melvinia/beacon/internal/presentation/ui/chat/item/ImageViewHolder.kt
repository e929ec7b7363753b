/*
 * Binds a chat row for an image attachment: it loads the picture and switches the row between a
 * failed-upload state and a normal one. A tap on the image always opens it via onImageTap, while a
 * tap on the row reaches the failure callback only when the event failed. The row's itemView is
 * shown only from the load's success callback. The bubble drawable saved at construction is
 * restored for events that have not failed.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.common.ImageLoader
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.showView
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import org.koin.core.inject

internal class ImageViewHolder(override val containerView: View,
                               val attachmentUploadFailsListener: (AttachmentEvent) -> Unit,
                               val onImageTap: (String, View) -> Unit
) : ChatViewHolder<AttachmentEvent>(containerView),
    LayoutContainer,
    BaseContract {

    private val stringProvider: StringResolver by inject()
    private val chatItemImageCustomer: ImageView = containerView.findViewById(R.id.chatItemImageCustomer)
    private val chatItemRootContainer: ViewGroup = containerView.findViewById(R.id.chatItemRootContainer)
    private val chatItemStatusText: TextView = containerView.findViewById(R.id.chatItemStatusText)
    private val chatItemBubble: View = containerView.findViewById(R.id.chatItemBubble)
    /**
     * It is saved before any bind can change it, so it stays the layout's own bubble drawable for
     * the non-failed branch to restore.
     */
    private val defaultBubbleBackground = chatItemBubble.background

    /**
     * Opens an attachment as a tap on the image does (ChatRetryClickListener reads it).
     */
    val onOpenAttachment: (AttachmentEvent) -> Unit = { onImageTap(it.url, chatItemImageCustomer) }

    override fun bindEvent(event: AttachmentEvent) {
        chatItemImageCustomer.setOnClickListener {
            onImageTap(event.url, chatItemImageCustomer)
        }
        // Clips the image to the view's outline, which by default follows the background's shape.
        chatItemImageCustomer.clipToOutline = true
        chatItemImageCustomer.contentDescription = event.name

        // A present uri wins over the url, and isCached picks the variant without fallback. For
        // example, a null uri with isCached false calls loadUrlWithFallback, and a set uri with
        // isCached true calls loadUri. Each call builds a new ImageLoader on the same view.
        event.uri?.let { uri ->
            if (event.isCached) {
                ImageLoader(chatItemImageCustomer).loadUri(uri, ::onSuccessLoadingImage)
            } else {
                ImageLoader(chatItemImageCustomer).loadUriWithFallback(uri, ::onSuccessLoadingImage)
            }
        } ?: run {
            if (event.isCached) {
                ImageLoader(chatItemImageCustomer).loadUrl(event.url, ::onSuccessLoadingImage, null, null)
            } else {
                ImageLoader(chatItemImageCustomer).loadUrlWithFallback(event.url, ::onSuccessLoadingImage, null, null)
            }
        }

        when (event.status) {
            ChatEventStatus.FAILED -> {
                chatItemRootContainer.setOnClickListener { attachmentUploadFailsListener(event) }
                chatItemStatusText.text = stringProvider.getFailedText()
                chatItemStatusText.showView()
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
                // Keeps a row that failed on an earlier bind from reporting failure for this
                // event.
                chatItemRootContainer.setOnClickListener(null)
                chatItemStatusText.hide()
                // Undoes a failed bind's background here, since the no-op actions passed below set
                // nothing.
                chatItemBubble.background = defaultBubbleBackground
                // Both no-op actions are passed, so the layout's bubble background is kept for
                // non-failed images.
                chatItemRootContainer.setContainerMargin(
                    event.isOutgoing,
                    NoOpFirstAction,
                    NoOpSecondAction
                )
            }
        }
    }

    /**
     * This is the success callback for all four load calls. bindEvent never shows itemView itself,
     * so the row becomes visible only when a load succeeds.
     */
    private fun onSuccessLoadingImage() {
        itemView.showView()
    }
}
