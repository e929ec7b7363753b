/*
 * Turns a list of chat events into RecyclerView rows. getItemViewType chooses a layout resource ID
 * from the event type, the author side and whether a file is an image. ChatViewHolderFactory
 * inflates that layout and builds the matching holder, passing in the callbacks this adapter was
 * given. onBindViewHolder fills the row: agent messages, agent generic attachments and agent
 * unfurled media are bound here through view lookups, and the other holders bind themselves.
 * ListAdapter with DIFF_CALLBACK works out the row changes between submitted lists, and
 * onViewRecycled stops the typing animation before a holder is reused.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.invisible
import com.melvinia.beacon.internal.presentation.extensions.views.setMargin
import com.melvinia.beacon.internal.presentation.extensions.views.showView
import com.melvinia.beacon.internal.presentation.extensions.views.startVectorAnimation
import com.melvinia.beacon.internal.presentation.extensions.views.stopVectorAnimation
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMessageEvent
import com.melvinia.beacon.internal.presentation.ui.chat.model.EventItem
import com.melvinia.beacon.ui.R

/**
 * The four callbacks are not called here; they are handed to each holder at creation so taps,
 * failed sends and failed uploads reach the owner of the adapter.
 */
internal class ChatEventAdapter(
    private val viewHolderFactory: ChatViewHolderFactory = ChatViewHolderFactory(),
    private val messageFailToDeliverCallback: (ChatEventUi) -> Unit,
    private val onOpenAttachment: (AttachmentEvent) -> Unit,
    private val attachmentUploadFailsListener: (AttachmentEvent) -> Unit,
    private val onImageTap: (imagePath: String, view: View) -> Unit
) : ListAdapter<ChatEventUi, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    /**
     * The view type is the layout resource ID itself, so onCreateViewHolder can inflate it
     * directly. For example, a FILE event from the customer whose isImage is true gives
     * hs_beacon_chat_item_customer_attachment_image.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)

        return when (item.type) {
            // The typing indicator shares the message layouts, so agent typing rows reuse the same
            // holder as agent messages and only differ at bind time.
            ChatEventType.MESSAGE, ChatEventType.isTypingMessage -> {
                if (item.agent.isCustomer) {
                    R.layout.hs_beacon_chat_item_customer_message
                } else {
                    R.layout.hs_beacon_chat_item_agent_message
                }
            }
            ChatEventType.FILE -> {

                // Every FILE item must be an AttachmentEvent, otherwise this cast throws
                // ClassCastException.
                val attachmentEvent = item as AttachmentEvent

                val isCustomer = item.agent.isCustomer
                return if (attachmentEvent.isImage) {
                    if (isCustomer) {
                        R.layout.hs_beacon_chat_item_customer_attachment_image
                    } else {
                        R.layout.hs_beacon_chat_item_agent_attachment_image
                    }
                } else {
                    if (isCustomer) {
                        R.layout.hs_beacon_chat_item_customer_attachment_generic
                    } else {
                        R.layout.hs_beacon_chat_item_agent_attachment_generic
                    }
                }
            }
            ChatEventType.UNFURLED_MEDIA -> {
                if (item.agent.isCustomer) {
                    R.layout.hs_beacon_chat_item_customer_unfurled_media
                } else {
                    R.layout.hs_beacon_chat_item_agent_unfurled_media
                }
            }
            // A hello is always shown on the agent side, whatever the author's isCustomer flag.
            ChatEventType.AGENT_HELLO -> R.layout.hs_beacon_chat_item_agent_message
            ChatEventType.DAY_LINE -> R.layout.hs_beacon_chat_item_line
            else -> {
                // Any event type not listed above stops the list from rendering, so only these
                // types may be submitted.
                throw IllegalArgumentException(
                    "Cannot find a view type of this event: ${item.type}"
                )
            }
        }
    }

    /**
     * Binding dispatches on the item's class and then on the holder's class. The pairing holds
     * only because getItemViewType and the factory agree on layouts. An item that is none of the
     * three classes is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        if (item is ChatMessageEvent) {
            when (holder) {
                is MessageViewHolder -> {
                    val itemView = holder.itemView
                    // An agent typing row swaps the text for animated dots, and a message row
                    // stops the dots first. This matters because the same holder may have shown a
                    // typing row before.
                    if (item.type == ChatEventType.isTypingMessage) {
                        itemView.findViewById<AppCompatTextView>(R.id.chatItemMessage).hide()
                        itemView.findViewById<ImageView>(R.id.chatItemLoadingDots).showView()
                        itemView.findViewById<ImageView>(R.id.chatItemLoadingDots)
                            .startVectorAnimation(R.drawable.hs_beacon_loading_dots, true)
                    } else {
                        val message = item.message
                        itemView.findViewById<ImageView>(R.id.chatItemLoadingDots)
                            .stopVectorAnimation(goneWhenDone = true)
                        itemView.findViewById<AppCompatTextView>(R.id.chatItemMessage).showView()
                        itemView.findViewById<AppCompatTextView>(R.id.chatItemMessage).text =
                            message.linkifyWithoutFromHtml()
                        itemView.findViewById<AppCompatTextView>(R.id.chatItemMessage).movementMethod =
                            LinkMovementMethod.getInstance()
                    }
                    val author = item.agent
                    // With showsName on, the name label appears only for a non-empty name and the
                    // avatar shows initials only. Otherwise the name is hidden and the avatar
                    // tries the avatar URL with initials as fallback.
                    if (author.showsName) {
                        if (author.name.isNullOrEmpty()) {
                            itemView.findViewById<AppCompatTextView>(R.id.chatItemAuthorName).hide()
                        } else {
                            itemView.findViewById<AppCompatTextView>(R.id.chatItemAuthorName).showView()
                            itemView.findViewById<AppCompatTextView>(R.id.chatItemAuthorName).text =
                                author.name
                        }
                        itemView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar)
                            .renderInitials(author.initials)
                    } else {
                        itemView.findViewById<AppCompatTextView>(R.id.chatItemAuthorName).hide()
                        itemView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar)
                            .renderAvatarOrInitials(author.avatarUrl, author.initials)
                    }
                    // A compact row sits flush with no top margin and keeps its avatar, skipping
                    // the grouped styling below.
                    if (item.isCompact) {
                        itemView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).showView()
                        itemView.findViewById<RelativeLayout>(R.id.chatItemRootContainer)
                            .setMargin(top = 0)
                    } else {
                        // A grouped row gets the small top margin, an invisible avatar and
                        // BubbleStyler. A row that starts a group gets the large margin, a visible
                        // avatar and AgentBubbleStyler.
                        holder.setContainerMargin(
                            container = itemView.findViewById<RelativeLayout>(R.id.chatItemRootContainer),
                            isGrouped = item.isGrouped,
                            onGrouped = {
                                itemView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).invisible()
                                BubbleStyler(holder, item).invoke()
                            },
                            onNotGrouped = {
                                itemView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).showView()
                                AgentBubbleStyler(holder, item).invoke()
                            }
                        )
                    }
                }
                is ChatMessageViewHolder -> holder.bind(item)
                is TextLineViewHolder -> holder.bind(item)
                else -> throw IllegalArgumentException("Unsupported View Holder")
            }
        } else if (item is AttachmentEvent) {
            when (holder) {
                is ImageAttachmentViewHolder -> holder.bind(item)
                is AgentAttachmentViewHolder -> {
                    val itemView = holder.itemView
                    // Tapping the file name hands the event to onOpenAttachment; the click is
                    // blocked while downloading because the name is disabled.
                    itemView.findViewById<AppCompatTextView>(R.id.attachmentName).text = item.fileName
                    itemView.findViewById<AppCompatTextView>(R.id.attachmentName)
                        .setOnClickListener { onOpenAttachment(item) }
                    // While Downloading, the name is disabled and the spinner replaces the icon.
                    // Every other status restores both, because the holder may be reused.
                    when (item.attachmentStatus) {
                        ChatAttachmentStatus.Downloading -> {
                            itemView.findViewById<AppCompatTextView>(R.id.attachmentName).isEnabled = false
                            itemView.findViewById<ImageView>(R.id.attachmentIcon).invisible()
                            itemView.findViewById<ProgressBar>(R.id.downloadingAttachmentLoader).showView()
                        }
                        else -> {
                            itemView.findViewById<AppCompatTextView>(R.id.attachmentName).isEnabled = true
                            itemView.findViewById<ImageView>(R.id.attachmentIcon).showView()
                            itemView.findViewById<ProgressBar>(R.id.downloadingAttachmentLoader).hide()
                        }
                    }
                    // Grouped agent attachments hide the avatar and take the small top margin, the
                    // same spacing rule as messages but with no bubble styling.
                    holder.setContainerMargin(
                        container = itemView.findViewById<RelativeLayout>(R.id.chatItemRootContainer),
                        isGrouped = item.isGrouped,
                        onGrouped = {
                            itemView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).invisible()
                        },
                        onNotGrouped = {
                            itemView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).showView()
                        }
                    )
                }
                is AttachmentViewHolder -> holder.bind(item)
                is ImageViewHolder -> holder.bind(item)
                else -> throw IllegalArgumentException("Unsupported View Holder")
            }
        } else if (item is EventItem) {
            when (holder) {
                is EventViewHolder -> {
                    val itemView = holder.itemView
                    // Unfurled media shows the title and description text from the EventItem.
                    itemView.findViewById<AppCompatTextView>(R.id.chatItemUnfurledTitle).text = item.title
                    itemView.findViewById<AppCompatTextView>(R.id.chatItemUnfurledDescription).text =
                        item.description
                    val isGrouped = item.isGrouped
                    val showAvatar = item.showAvatar
                    // In a group, the avatar is shown only when the item's showAvatar is true, and
                    // BubbleStyleUpdater is told whether the author is an agent. The first item of
                    // a group always shows the avatar and gets InitialBubbleStyler.
                    holder.setContainerMargin(
                        container = itemView.findViewById<RelativeLayout>(R.id.chatItemRootContainer),
                        isGrouped = isGrouped,
                        onGrouped = {
                            val avatar = itemView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar)
                            if (showAvatar) avatar.showView() else avatar.invisible()
                            BubbleStyleUpdater(holder, item.isAgent()).invoke()
                        },
                        onNotGrouped = {
                            itemView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).showView()
                            InitialBubbleStyler(holder).invoke()
                        }
                    )
                }
                is UnfurledLinkViewHolder -> holder.bind(item)
            }
        }
    }

    /**
     * Stopping the dots here means a recycled typing row carries no running animation into its
     * next bind.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is MessageViewHolder) {
            holder.itemView.findViewById<ImageView>(R.id.chatItemLoadingDots)
                .stopVectorAnimation(goneWhenDone = true)
        }
    }

    /**
     * Reports the size of the list last submitted, which is the list that getItem indexes into.
     */
    override fun getItemCount(): Int = currentList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the layout ID from getItemViewType, which the factory inflates as is.
        return viewHolderFactory.createViewHolder(
            parent = parent,
            viewType = viewType,
            messageFailToDeliverCallback = messageFailToDeliverCallback,
            onOpenAttachment = onOpenAttachment,
            attachmentUploadFailsListener = attachmentUploadFailsListener,
            onTap = onImageTap
        )
    }
}
