/*
 * Opens an agent attachment when its view is clicked by passing the bound item to the holder's
 * open callback, wrapped in the holder's throttler.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.View

import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent

internal class AgentAttachmentClickListener(
    private val holder: AgentAttachmentViewHolder,
    private val item: AttachmentEvent
) : View.OnClickListener {
    override fun onClick(view: View) {
        holder.throttler.throttle {
            holder.onOpenAttachment(item)
        }
    }
}
