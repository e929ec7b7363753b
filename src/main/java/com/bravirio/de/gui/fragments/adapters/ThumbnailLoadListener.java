/*
 * Shows or hides a call row's flag image according to how the image loader finishes: visible on
 * completion, invisible on failure or cancellation, unchanged when loading starts. Each instance
 * is bound to one GroupViewHolder, so the result reaches the holder that asked for the image.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

class ThumbnailLoadListener implements ImageLoadingListener {
    final CallListAdapter.GroupViewHolder holder;

    ThumbnailLoadListener(CallListAdapter adapter, CallListAdapter.GroupViewHolder h) {
        this.holder = h;
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
        holder.flagIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {
        holder.flagIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingStarted(String s, View view) {
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        holder.flagIcon.setVisibility(View.VISIBLE);
    }
}
