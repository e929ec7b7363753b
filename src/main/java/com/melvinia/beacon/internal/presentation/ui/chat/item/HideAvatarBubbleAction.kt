/*
 * Hides the author avatar of an agent attachment row and swaps its bubble background, packaged as
 * a no-argument function so it can be handed over and invoked later.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.views.invisible
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.ui.R

internal class HideAvatarBubbleAction(
    private val holder: AgentAttachmentViewHolder,
    private val item: AttachmentEvent
) : () -> Unit {
    override fun invoke() {
        // When isAuthored is true the bubble gets the middle background, and when it is false it
        // gets the normal one; both branches hide the avatar in the same way.
        when (item.isAuthored) {
            // The drawable is loaded through the root container's context, so the row's layout
            // must have a RelativeLayout with the chatItemRootContainer id, or the cast throws.
            true -> {
                (holder.findCachedViewById(R.id.chatItemAuthorAvatar) as AvatarView).run {
                    invisible()
                }
                (holder.findCachedViewById(R.id.chatItemBubble) as FrameLayout).background =
                    (holder.findCachedViewById(R.id.chatItemRootContainer) as RelativeLayout).context.getDrawable(R.drawable.hs_beacon_agent_chat_middle_bubble_bg)
            }
            false -> {
                (holder.findCachedViewById(R.id.chatItemAuthorAvatar) as AvatarView).run {
                    invisible()
                }
                (holder.findCachedViewById(R.id.chatItemBubble) as FrameLayout).background =
                    (holder.findCachedViewById(R.id.chatItemRootContainer) as RelativeLayout).context.getDrawable(R.drawable.hs_beacon_agent_chat_normal_bubble_bg)
            }
        }
    }
}
