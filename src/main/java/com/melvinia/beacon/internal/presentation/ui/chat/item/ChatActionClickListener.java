/*
 * Click listener tied to one attachment view holder and one attachment event; each click fetches
 * the holder's upload-failure listener through a static accessor and passes it the stored event,
 * ignoring the clicked view.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.item;

import android.view.View;

import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent;

import kotlin.jvm.functions.Function1;

final class ChatActionClickListener implements View.OnClickListener {
    final AttachmentViewHolder chatView;
    final AttachmentEvent item;

    ChatActionClickListener(AttachmentViewHolder chatView, AttachmentEvent item) {
        this.chatView = chatView;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        Function1 onAttachmentUploadFailsListener = AttachmentViewHolder.getOnAttachmentUploadFailsListener(this.chatView);
        onAttachmentUploadFailsListener.invoke(this.item);
    }
}
