/*
 * Holds the views of one agent attachment row, along with the callback that opens an attachment
 * and the throttler that click listeners in this package wrap around that callback.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.View

import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.internal.presentation.common.Throttler
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent

internal class AgentAttachmentViewHolder(
    private val containerView: View,
    internal val onOpenAttachment: (AttachmentEvent) -> Unit,
    internal val throttler: Throttler = Throttler()
) : ChatViewHolder<AttachmentEvent>(containerView), BaseContract {

    private var viewCache: HashMap<Int, View?>? = null

    // Looks views up once and keeps them by id for later binds.
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A missing id stores null, so the layout is searched again on each later call for that
        // id.
        if (view == null) {
            view = containerView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
