/*
 * Click listener tied to an image view holder and one attachment event; each click fetches the
 * holder's open-attachment callback and invokes it with the stored event, and the clicked view is
 * not used.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item;

import android.view.View;

import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent;

import kotlin.jvm.functions.Function1;

final class ChatRetryClickListener implements View.OnClickListener {
    final ImageViewHolder chatView;
    final AttachmentEvent item;

    ChatRetryClickListener(ImageViewHolder chatView, AttachmentEvent item) {
        this.chatView = chatView;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        Function1 onOpenAttachment = this.chatView.getOnOpenAttachment();
        onOpenAttachment.invoke(this.item);
    }
}
