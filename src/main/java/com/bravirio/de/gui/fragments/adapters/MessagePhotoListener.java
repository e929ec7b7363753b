/*
 * Replaces a message row's contact photo with a colored placeholder when the image loader reports
 * a failed or cancelled load. Started and completed loads need no action. Each instance keeps the
 * adapter, the row's view holder and the position captured when getView started the load. The
 * adapter supplies the context, the padding and, through getPlaceholderColor, the color for that
 * position.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.graphics.Bitmap;
import android.view.View;

import com.bravirio.de.utils.AvatarBitmaps;

/**
 * When onLoadingFailed or onLoadingCancelled fires, this replaces the photo with a placeholder
 * colored for the row's position. onLoadingStarted and onLoadingComplete do nothing.
 */
class MessagePhotoListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener {
    final MessageListAdapter adapter;
    final MessageListAdapter.MessageViewHolder holder;
    final int position;

    MessagePhotoListener(MessageListAdapter adapter, MessageListAdapter.MessageViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
        try {

            // The size comes from the view the loader reports, and the bitmap goes into the
            // holder's photoView. Any exception while drawing is printed, and the previous image
            // stays.
            holder.photoView.setImageBitmap(AvatarBitmaps.createImageBitmap(adapter.activity.getBaseContext(), view.getWidth(), view.getHeight(), adapter.getPlaceholderColor(position), adapter.photoPadding));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

        try {

            holder.photoView.setImageBitmap(AvatarBitmaps.createImageBitmap(adapter.activity.getBaseContext(), view.getWidth(), view.getHeight(), adapter.getPlaceholderColor(position), adapter.photoPadding));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
