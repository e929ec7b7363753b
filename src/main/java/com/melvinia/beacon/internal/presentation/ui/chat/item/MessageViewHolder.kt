/*
 * View holder for chat message events; its containerView is the row that AgentBubbleStyler and
 * BubbleStyler restyle.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.View
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMessageEvent
import kotlinx.android.extensions.LayoutContainer

internal class MessageViewHolder(override val containerView: View) :
  ChatViewHolder<ChatMessageEvent>(containerView), LayoutContainer
