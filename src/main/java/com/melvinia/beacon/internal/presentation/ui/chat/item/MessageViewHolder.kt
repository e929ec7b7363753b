package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.View
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMessageEvent

/**
 * Plain holder for message rows. BubbleStyler and AgentBubbleStyler apply the bubble styling.
 */
internal class MessageViewHolder(containerView: View) :
  ChatViewHolder<ChatMessageEvent>(containerView)
