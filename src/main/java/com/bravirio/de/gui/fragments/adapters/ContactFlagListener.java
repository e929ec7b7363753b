/*
 * Switches the flag view of one dialpad contact row on or off depending on how a Universal Image
 * Loader request for that row's flag image ends. DialpadContactsAdapter creates one for each bind
 * and passes it, together with the row's holder, to ImageLoader.displayImage along with the flag
 * drawable URI.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * The flag becomes visible only after a successful load. It is hidden in onLoadingFailed and
 * onLoadingCancelled.
 */
class ContactFlagListener implements ImageLoadingListener {

    final DialpadContactsAdapter.ContactViewHolder holder;

    ContactFlagListener(DialpadContactsAdapter adapter, DialpadContactsAdapter.ContactViewHolder holder) {
        this.holder = holder;
    }

    /**
     * Nothing changes when the load starts, so a recycled row keeps the flag visibility from its
     * earlier bind until this load ends.
     */
    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        holder.flagView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        holder.flagView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        holder.flagView.setVisibility(View.INVISIBLE);

    }
}
