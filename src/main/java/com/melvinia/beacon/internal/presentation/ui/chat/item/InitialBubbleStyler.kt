/*
 * Applies the initial agent bubble drawable to an event row when invoked, with no author check,
 * unlike AgentBubbleStyler, which picks the drawable by author.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.melvinia.beacon.ui.R

internal class InitialBubbleStyler(
  private val holder: EventViewHolder
) : () -> Unit {

  override fun invoke() {
    with(holder) {
      containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background = containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).getContext().getDrawable(R.drawable.hs_beacon_agent_chat_initial_bubble_bg)
    }
  }
}
