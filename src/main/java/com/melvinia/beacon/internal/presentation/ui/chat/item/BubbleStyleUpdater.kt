/*
 * Resets the bubble background of an event row when invoked. It uses the middle agent drawable
 * when the flag given at construction is true and the normal drawable otherwise, and leaves the
 * avatar and author name untouched.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.melvinia.beacon.ui.R

internal class BubbleStyleUpdater(
  private val holder: EventViewHolder,
  private val isAgent: Boolean
) : () -> Unit {

  override fun invoke() {
    with(holder) {
      if (isAgent) {
        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background = containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).getContext().getDrawable(R.drawable.hs_beacon_agent_chat_middle_bubble_bg)
      } else {
        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background = containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).getContext().getDrawable(R.drawable.hs_beacon_agent_chat_normal_bubble_bg)
      }
    }
  }
}
