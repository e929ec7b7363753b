package com.bravirio.de.gui.fragments.adapters;

import android.graphics.Bitmap;
import android.view.View;

/**
 * flagView becomes visible only after callback a delivers a bitmap. Callbacks c and d hide it with
 * INVISIBLE, which keeps its space in the layout.
 */
class ContactPhotoVisibilityListener implements g.e.a.b.l.d_2 {
    final RatesAdapter.RateViewHolder holder;

    ContactPhotoVisibilityListener(RatesAdapter ratesAdapter, RatesAdapter.RateViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
        holder.flagView.setVisibility(View.VISIBLE);

    }

    @Override
    public void c(String imageUri, View view, g.e.a.b.l.b failReason) {
        holder.flagView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void d(String imageUri, View view) {
        holder.flagView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void b(String imageUri, View view) {

    }
}
