package com.bravirio.de.events;

import android.graphics.Bitmap;

/**
 * This class holds a bitmap
 * 
 */
public class BitmapHolder {
    /**
     * No setter exists, so the reference is set only by the constructor.
     */
    private Bitmap bitmap;

    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * @return the bitmap
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
