/*
 * When invoked, it sets the attachment bubble's background to the failed customer bubble drawable,
 * loaded through the root container's context. Being a () -> Unit, it can serve as a plain
 * callback.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.melvinia.beacon.ui.R

private class FailedBubbleBackgroundAction(
    private val holder: AttachmentViewHolder
) : () -> Unit {
    override fun invoke() {
        holder.itemView.findViewById<FrameLayout>(R.id.chatItemBubble)
            .background = holder.itemView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer)
            .context.getDrawable(R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg)
    }
}
