package com.bravirio.de.gui.fragments.adapters;

import android.graphics.Bitmap;
import android.view.View;

/**
 * flagView becomes visible only after onLoadingComplete delivers a bitmap. onLoadingFailed and
 * onLoadingCancelled hide it with INVISIBLE, which keeps its space in the layout.
 */
class RateFlagListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener {
    final RatesAdapter.RateViewHolder holder;

    RateFlagListener(RatesAdapter ratesAdapter, RatesAdapter.RateViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        holder.flagView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
        holder.flagView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        holder.flagView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }
}
