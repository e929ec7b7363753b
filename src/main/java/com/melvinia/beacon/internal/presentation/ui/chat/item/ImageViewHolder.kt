package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.View
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.common.ImageLoader
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.showView
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.ui.R
import android.view.ViewGroup
import android.widget.*
import org.koin.core.inject

/**
 * Binds one image attachment. itemView is shown from the load success callback, and failed uploads
 * get retry handling and failed styling.
 */
internal class ImageViewHolder(containerView: View,
                               val attachmentUploadFailsListener: (AttachmentEvent) -> Unit,
                               val onImageTap: (String, View) -> Unit
) : ChatViewHolder<AttachmentEvent>(containerView),
    BaseContract {

    private val stringProvider: StringResolver by inject()
    private val chatItemImageCustomer: ImageView = containerView.findViewById(R.id.chatItemImageCustomer)
    private val chatItemRootContainer: ViewGroup = containerView.findViewById(R.id.chatItemRootContainer)
    private val chatItemStatusText: TextView = containerView.findViewById(R.id.chatItemStatusText)
    private val chatItemBubble: View = containerView.findViewById(R.id.chatItemBubble)

    override fun bind(event: AttachmentEvent) {
        chatItemImageCustomer.setOnClickListener {
            onImageTap(event.url, chatItemImageCustomer)
        }
        // Clips the image to its outline so its edges follow the view's shape.
        chatItemImageCustomer.clipToOutline = true
        // The attachment name serves as the image's accessibility label.
        chatItemImageCustomer.contentDescription = event.fileName

        // A local uri takes precedence over the remote url, which falls back to the placeholder.
        event.localUri?.let { uri ->
            ImageLoader(chatItemImageCustomer).load(uri, ::onSuccessLoadingImage)
        } ?: run {
            ImageLoader(chatItemImageCustomer).loadWithFallback(event.url, ::onSuccessLoadingImage)
        }

        when (event.status) {
            ChatEventStatus.FAILED -> {
                chatItemRootContainer.setOnClickListener { attachmentUploadFailsListener(event) }
                chatItemStatusText.text = stringProvider.getFailedText()
                chatItemStatusText.showView()
                setContainerMargin(
                    chatItemRootContainer, event.isGrouped, {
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
                // Both no-op actions are passed, so no bubble background is set here for
                // non-failed images.
                setContainerMargin(
                    chatItemRootContainer, event.isGrouped,
                    NoOpFirstAction,
                    NoOpSecondAction
                )
            }
        }
    }

    /**
     * Passed as the load success callback, so itemView is shown only when a load reports success.
     */
    private fun onSuccessLoadingImage() {
        itemView.showView()
    }
}
