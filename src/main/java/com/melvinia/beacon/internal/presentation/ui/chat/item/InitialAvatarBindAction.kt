/*
 * Gives an agent attachment row the initial bubble background and a visible author avatar,
 * packaged as a no-argument function built from the holder and its item.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.views.showView
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.ui.R

internal class InitialAvatarBindAction(
    private val holder: AgentAttachmentViewHolder,
    private val item: AttachmentEvent
) : () -> Unit {
    override fun invoke() {
        (holder.findCachedViewById(R.id.chatItemBubble) as FrameLayout).background =
            (holder.findCachedViewById(R.id.chatItemRootContainer) as RelativeLayout).context.getDrawable(R.drawable.hs_beacon_agent_chat_initial_bubble_bg)

        (holder.findCachedViewById(R.id.chatItemAuthorAvatar) as AvatarView).run {
            // Both the author's displayed name and photo URL are handed to AvatarView, which
            // decides what to draw, before the view is made visible.
            renderAvatarOrInitials(item.author.displayedName, item.author.photoUrl)
            showView()
        }
    }
}
