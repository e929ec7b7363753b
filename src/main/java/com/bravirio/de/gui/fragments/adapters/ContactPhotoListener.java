/*
 * Draws a generated avatar over a contact row's photo when the image loader gives up on it. Each
 * instance is created for one load and captures the adapter, the row's view holder and the row
 * position. The adapter supplies the context, the color list and the padding, and the position
 * picks the color.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bravirio.de.utils.AvatarBitmaps;

/**
 * Image listener for contact photos. In onLoadingFailed and onLoadingCancelled it draws the
 * generated placeholder avatar instead.
 */
class ContactPhotoListener implements ImageLoadingListener {

    final DialpadContactsAdapter adapter;
    final DialpadContactsAdapter.ContactViewHolder holder;
    /**
     * Used only to choose the color by position modulo the list size, so position 23 with 20
     * colors uses entry 3.
     */
    final int position;

    ContactPhotoListener(DialpadContactsAdapter adapter, DialpadContactsAdapter.ContactViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        try {
            // The width and height come from the view the loader passes, while the bitmap goes
            // into the holder's photoView. With an empty color list the modulo throws, so the
            // catch skips drawing and the old image stays.
            holder.photoView.setImageBitmap(AvatarBitmaps.createImageBitmap(adapter.context, view.getWidth(), view.getHeight(), adapter.placeholderColors.get(position % adapter.placeholderColors.size()), adapter.photoPadding));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        try {
            holder.photoView.setImageBitmap(AvatarBitmaps.createImageBitmap(adapter.context, view.getWidth(), view.getHeight(), adapter.placeholderColors.get(position % adapter.placeholderColors.size()), adapter.photoPadding));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
