package com.bravirio.de.gui.fragments.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bravirio.de.utils.AvatarBitmaps;

/**
 * Listener that paints a generated avatar into the target view when either onLoadingFailed or
 * onLoadingCancelled fires. onLoadingStarted and onLoadingComplete do nothing.
 */
class PlaceholderImageListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener {
    final ContactsAdapter adapter;
    final int position;
    final String url;
    final int size;

    PlaceholderImageListener(ContactsAdapter adapter, int position, String url, int size) {
        this.adapter = adapter;
        this.position = position;
        this.url = url;
        this.size = size;
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
        try {
            ImageView imageView = (ImageView) view;
            // The color index wraps by position modulo the list size, so position 25 with 20
            // colors uses entry 5. An empty placeholderColors list throws, and the catch below absorbs
            // it.
            imageView.setImageBitmap(AvatarBitmaps.createAvatarBitmap(adapter.activity.getBaseContext(), view.getWidth(), view.getHeight(), ContactsAdapter.placeholderColors.get(position % ContactsAdapter.placeholderColors.size()), url, size, adapter.paddingPx));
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

            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(AvatarBitmaps.createAvatarBitmap(adapter.activity.getBaseContext(), view.getWidth(), view.getHeight(), ContactsAdapter.placeholderColors.get(position % ContactsAdapter.placeholderColors.size()), url, size, adapter.paddingPx));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
