/*
 * Binds an attachment event into a chat row that shows its image, with a downloading panel and a
 * tap-to-retry error panel. bind stores the item, sets the texts and description, then starts a
 * load whose onStart, onSuccessLoadingImage and onError callbacks switch between those panels.
 * Image items go through load, and other items and every retry go through loadWithFallback. The
 * StringResolver is injected lazily by Koin.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.internal.presentation.common.ImageLoader
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.invisible
import com.melvinia.beacon.internal.presentation.extensions.views.showView
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import org.koin.core.inject

internal class ImageAttachmentViewHolder(
    override val containerView: View,
    val onImageTap: (uri: String, sharedImageView: View) -> Unit
) : ChatViewHolder<AttachmentEvent>(containerView), LayoutContainer, BaseContract {

  /**
   * Set in bind and read by the retry listener and getAttachmentUi; reading it before the first
   * bind throws UninitializedPropertyAccessException.
   */
  private lateinit var attachmentUi: AttachmentEvent

  private val strings: StringResolver by inject()

  override fun bind(item: AttachmentEvent) {

    containerView.findViewById<ImageView>(R.id.chatItemImageAgent).apply {
      setOnClickListener {
        // Passes the url and the image view itself to onImageTap; this listener captures item,
        // while retries read attachmentUi.
        onImageTap(item.url(), containerView.findViewById<ImageView>(R.id.chatItemImageAgent))
      }
      clipToOutline = true
    }

    // Both panels are hidden before loading so a recycled row does not keep its previous
    // attachment's state; onStart then shows the downloading panel.
    containerView.findViewById<LinearLayout>(R.id.chatItemImageErrorContainer).hide()
    containerView.findViewById<LinearLayout>(R.id.chatItemDownloadingContainer).hide()

    // Stored before any load starts, so an error callback from this bind retries this item's url.
    attachmentUi = item

    containerView.findViewById<TextView>(R.id.chatItemTapToRetryText).text = strings.tapToRetryText()
    containerView.findViewById<TextView>(R.id.chatItemImageDownloadFailed).text = strings.imageDownloadFailedText()
    containerView.findViewById<TextView>(R.id.chatItemDownloadingText).text = strings.downloadingText()

    containerView.findViewById<ImageView>(R.id.chatItemImageAgent).apply {
      contentDescription = attachmentUi.contentDescription()
    }

    // Example: an item whose isImage() is false goes straight to loadWithFallback, the same call
    // the retry tap makes.
    if (item.isImage()) {
      ImageLoader(containerView.findViewById<ImageView>(R.id.chatItemImageAgent)).load(
          item.url(), onSuccess = ::onSuccessLoadingImage,
          onError = ::onError, onStart = ::onStart
      )
    } else {
      loadImage(item.url())
    }

    // The agentSection lambda leaves the avatar invisible, while the customerSection lambda draws
    // the author's avatar url or initials and then shows it.
    setContainerMargin(containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer), item.isAgent(),
        agentSection = {
          containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).invisible()
        },
        customerSection = {
          containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).renderAvatarOrInitials(
              item.author().avatarUrl(),
              item.author().initials()
          )
          containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).showView()
        })
  }

  /**
   * Hides the downloading panel, arms the retry tap and shows the error panel; onStart hides the
   * error panel again when the retry begins.
   */
  private fun onError() {
    containerView.findViewById<LinearLayout>(R.id.chatItemDownloadingContainer).hide()

    // Tapping retries the download of the current attachment
    containerView.findViewById<RelativeLayout>(R.id.chatItemTapToRetry).setOnClickListener {
      loadImage(attachmentUi.url())
    }
    containerView.findViewById<LinearLayout>(R.id.chatItemImageErrorContainer).showView()
  }

  private fun onStart() {
    containerView.findViewById<LinearLayout>(R.id.chatItemImageErrorContainer).hide()
    containerView.findViewById<LinearLayout>(R.id.chatItemDownloadingContainer).showView()
  }

  private fun onSuccessLoadingImage() {
    containerView.findViewById<LinearLayout>(R.id.chatItemDownloadingContainer).hide()
  }

  /**
   * Shared by the non-image branch, the retry tap and submit.
   */
  private fun loadImage(uri: String) {
    ImageLoader(containerView.findViewById<ImageView>(R.id.chatItemImageAgent)).loadWithFallback(
        uri = uri,
        onSuccess = ::onSuccessLoadingImage,
        onError = ::onError,
        onStart = ::onStart
    )
  }

  companion object {
    /**
     * The attachment the row shows (ChatInputClickListener reads it).
     */
    @JvmStatic
    fun getAttachmentUi(holder: ImageAttachmentViewHolder) = holder.attachmentUi

    /**
     * Loads that address into the row, as the retry tap does.
     */
    @JvmStatic
    fun submit(holder: ImageAttachmentViewHolder, uri: String) = holder.loadImage(uri)
  }
}
