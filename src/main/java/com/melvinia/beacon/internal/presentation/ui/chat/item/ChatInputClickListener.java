/*
 * Click listener for an image attachment view holder; each click reads the text from the holder's
 * attachment UI and submits it through the holder's static submit method.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item;

import android.view.View;

final class ChatInputClickListener implements View.OnClickListener {
    final ImageAttachmentViewHolder chatView;

    ChatInputClickListener(ImageAttachmentViewHolder chatView) {
        this.chatView = chatView;
    }

    @Override
    public final void onClick(View view) {
        ImageAttachmentViewHolder imageAttachmentViewHolder = this.chatView;
        ImageAttachmentViewHolder.submit(imageAttachmentViewHolder, ImageAttachmentViewHolder.getAttachmentUi(imageAttachmentViewHolder).getText());
    }
}
