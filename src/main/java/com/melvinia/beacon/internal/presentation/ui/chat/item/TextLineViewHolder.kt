/*
 * Shows a chat message as a single line of plain text, using its own private view cache and
 * applying no link handling.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMessageEvent
import com.melvinia.beacon.ui.R

internal class TextLineViewHolder(
    private val containerView: View
) : ChatViewHolder<ChatMessageEvent>(containerView) {

    private var viewCache: HashMap<Int, View?>? = null

    override fun bind(item: ChatMessageEvent) {
        with(findCachedViewById(R.id.chatItemLineItemText) as AppCompatTextView) {
            // The message is set exactly as given; ChatMessageViewHolder is the one that linkifies
            // its text and enables link taps.
            text = item.message
        }
    }

    // Looks views up once and keeps them by id for later binds.
    private fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A missing id stores null, so the layout is searched again on every later bind that asks
        // for it.
        if (view == null) {
            view = containerView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
