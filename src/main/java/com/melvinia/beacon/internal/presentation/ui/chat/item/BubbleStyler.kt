/*
 * Styles a message row without author details when invoked: it hides the author name, makes the
 * avatar invisible and picks the bubble drawable by author. Agent items get the middle agent
 * bubble and all others get the normal bubble.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.invisible
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMessageEvent
import com.melvinia.beacon.ui.R

internal class BubbleStyler(
  private val holder: MessageViewHolder,
  private val item: ChatMessageEvent
) : () -> Unit {

  override fun invoke() {
    with(holder) {
      val isAgent = item.isAgent()
      containerView.findViewById<AppCompatTextView>(R.id.chatItemAuthorName).hide()
      // The name and avatar are cleared before the background is set, so a recycled holder that
      // showed them for an earlier item does not keep them.
      containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).invisible()
      if (isAgent) {
        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background = containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).getContext().getDrawable(R.drawable.hs_beacon_agent_chat_middle_bubble_bg)
      } else {
        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background = containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).getContext().getDrawable(R.drawable.hs_beacon_agent_chat_normal_bubble_bg)
      }
    }
  }
}
