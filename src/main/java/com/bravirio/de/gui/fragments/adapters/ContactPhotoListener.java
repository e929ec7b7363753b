package com.bravirio.de.gui.fragments.adapters;

import android.graphics.Bitmap;
import android.view.View;

import com.bravirio.de.utils.AvatarBitmaps;

/**
 * When callback c or d fires, this replaces the photo with a placeholder colored for the row's
 * position. Callbacks a and b do nothing.
 */
class ContactPhotoListener implements g.e.a.b.l.d_2 {
    final CallListAdapter2 adapter;
    final CallListAdapter2.MessageViewHolder holder;
    final int position;

    ContactPhotoListener(CallListAdapter2 adapter, CallListAdapter2.MessageViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void c(String imageUri, View view, g.e.a.b.l.b failReason) {
        try {

            // Draws into holder.photoView, not the passed view. getWidth and getHeight are 0 if
            // the view has not been laid out yet.
            holder.photoView.setImageBitmap(AvatarBitmaps.createImageBitmap(adapter.activity.getBaseContext(), view.getWidth(), view.getHeight(), adapter.getPlaceholderColor(position), adapter.cornerRadius));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void b(String imageUri, View view) {

    }

    @Override
    public void d(String imageUri, View view) {

        try {

            holder.photoView.setImageBitmap(AvatarBitmaps.createImageBitmap(adapter.activity.getBaseContext(), view.getWidth(), view.getHeight(), adapter.getPlaceholderColor(position), adapter.cornerRadius));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
