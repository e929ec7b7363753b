/*
 * Shows an unfurled link's title and description and sets the row's margin according to whether
 * the item is grouped.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.melvinia.beacon.internal.presentation.ui.chat.model.EventItem
import com.melvinia.beacon.ui.R

internal class UnfurledLinkViewHolder(
    view: View
) : ChatViewHolder<EventItem>(view) {

    /**
     * These views are looked up once, at construction, rather than through a cache, so a layout
     * that lacks one of these ids fails when the holder is built instead of at bind.
     */
    private val titleView: TextView = view.findViewById(R.id.chatItemUnfurledTitle)
    private val descriptionView: TextView = view.findViewById(R.id.chatItemUnfurledDescription)
    private val rootContainer: ViewGroup = view.findViewById(R.id.chatItemRootContainer)

    override fun bind(item: EventItem) {
        titleView.text = item.title
        descriptionView.text = item.description
        setContainerMargin(rootContainer, item.isGrouped)
    }
}
