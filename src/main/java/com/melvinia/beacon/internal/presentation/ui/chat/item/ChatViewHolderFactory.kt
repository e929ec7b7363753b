/*
 * Builds the chat row holder for a view type that is a layout resource ID. It inflates that very
 * layout and wraps it in the holder class written for it. Each holder gets only the callbacks it
 * uses: customer messages get the failed-delivery callback, and attachment holders get open,
 * upload-failure or tap handlers. A layout ID outside the nine handled ones throws
 * IllegalArgumentException.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi
import com.melvinia.beacon.ui.R

internal class ChatViewHolderFactory {
    /**
     * Inflating with attachToRoot false takes layout params from the parent but leaves attaching
     * the view to RecyclerView.
     */
    private fun inflateView(
        layout: Int,
        parent: ViewGroup
    ) = LayoutInflater.from(parent.context)
        .inflate(layout, parent, false)

    fun createViewHolder(
        parent: ViewGroup,
        viewType: Int,
        messageFailToDeliverCallback: (ChatEventUi) -> Unit,
        onOpenAttachment: (AttachmentEvent) -> Unit,
        attachmentUploadFailsListener: (AttachmentEvent) -> Unit,
        onTap: (imagePath: String, view: View) -> Unit
    ): RecyclerView.ViewHolder {

        // Agent message, agent generic attachment and agent unfurled-media holders get no
        // callbacks because the adapter binds them itself; the rest bind their own content.
        val viewHolder =
            when (viewType) {
                R.layout.hs_beacon_chat_item_agent_message ->
                    MessageViewHolder(inflateView(viewType, parent))
                R.layout.hs_beacon_chat_item_customer_message ->
                    ChatMessageViewHolder(inflateView(viewType, parent), messageFailToDeliverCallback)
                R.layout.hs_beacon_chat_item_line ->
                    TextLineViewHolder(inflateView(viewType, parent))
                R.layout.hs_beacon_chat_item_agent_attachment_image ->
                    ImageAttachmentViewHolder(inflateView(viewType, parent), onTap)
                R.layout.hs_beacon_chat_item_agent_attachment_generic ->
                    AgentAttachmentViewHolder(inflateView(viewType, parent), onOpenAttachment)
                R.layout.hs_beacon_chat_item_agent_unfurled_media ->
                    EventViewHolder(inflateView(viewType, parent))
                R.layout.hs_beacon_chat_item_customer_attachment_image ->
                    ImageViewHolder(inflateView(viewType, parent), attachmentUploadFailsListener, onTap)
                R.layout.hs_beacon_chat_item_customer_attachment_generic ->
                    AttachmentViewHolder(inflateView(viewType, parent), onOpenAttachment, attachmentUploadFailsListener)
                R.layout.hs_beacon_chat_item_customer_unfurled_media ->
                    UnfurledLinkViewHolder(inflateView(viewType, parent))

                else -> throw IllegalArgumentException("Unsupported View type")
            }

        return viewHolder
    }
}
