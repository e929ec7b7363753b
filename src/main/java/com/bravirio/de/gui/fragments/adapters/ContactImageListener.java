/*
 * Shows a fallback avatar for one contact row when its photo load through Universal Image Loader
 * is cancelled or fails. ContactListAdapter creates one per bound row and passes itself, the row's
 * view holder and the row position. The position picks the placeholder color, and the adapter
 * supplies the context and the corner radius.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.graphics.Bitmap;
import android.view.View;

import com.bravirio.de.utils.AvatarBitmaps;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

class ContactImageListener implements ImageLoadingListener {

    final ContactListAdapter adapter;
    final ContactListAdapter.ContactViewHolder holder;
    final int position;

    ContactImageListener(ContactListAdapter adapter, ContactListAdapter.ContactViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        // The placeholder is sized to the loader's target view, not to the adapter's preview size.
        // Any exception while drawing it is only printed, and the view keeps whatever it showed
        // before.
        try {
            holder.avatarView.setImageBitmap(
                    AvatarBitmaps.createImageBitmap(adapter.activity.getBaseContext(), view.getWidth(),
                            view.getHeight(),
                            ContactListAdapter.placeholderColors.get(position % ContactListAdapter.placeholderColors.size()), adapter.avatarCornerRadius));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        try {
            holder.avatarView.setImageBitmap(
                    AvatarBitmaps.createImageBitmap(adapter.activity.getBaseContext(), view.getWidth(),
                            view.getHeight(),
                            ContactListAdapter.placeholderColors.get(position % ContactListAdapter.placeholderColors.size()), adapter.avatarCornerRadius));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is needed on success, because the loader has already put the decoded bitmap into the
     * avatar view.
     */
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }
}
