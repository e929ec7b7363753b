/*
 * Styles a chat message row when invoked, as a function object: it swaps the bubble background by
 * author and reveals the avatar. Agent messages get the initial agent bubble drawable, and all
 * others get the normal one.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.views.showView
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMessageEvent
import com.melvinia.beacon.ui.R

internal class AgentBubbleStyler(
  private val holder: MessageViewHolder,
  private val item: ChatMessageEvent
) : () -> Unit {

  override fun invoke() {
    with(holder) {
      // The drawable is fetched through the root container's context, so the row's views must
      // already be inflated in the holder.
      if (item.isAgent()) {
        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background = containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).getContext().getDrawable(R.drawable.hs_beacon_agent_chat_initial_bubble_bg)
      } else {
        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background = containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).getContext().getDrawable(R.drawable.hs_beacon_agent_chat_normal_bubble_bg)
      }

      containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).showView()
    }
  }
}
