/*
 * An ImageView that, once it knows its image's bitmap, measures to the full given width and a
 * height that keeps the bitmap's aspect ratio. Each image setter records a bitmap in a field that
 * onMeasure reads.
 */
package com.bravirio.de.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WidthAspectRatioImageView extends ImageView {

    public WidthAspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Bitmap bitmap;

    @Override
    protected void onDetachedFromWindow() {
        // A null drawable is not a BitmapDrawable, so the recorded bitmap stays and later
        // measurements still use it.
        setImageDrawable(null);
        setBackgroundDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (bitmap != null) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // Width 300 with a 400x200 bitmap gives 300*200/400 = 150. Multiplying before
                // dividing keeps the integer result exact until the final floor.
                int height = width * bitmap.getHeight() / bitmap.getWidth();
                setMeasuredDimension(width, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setImageBitmap(Bitmap b) {
        this.bitmap = b;
        super.setImageBitmap(b);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Records a bitmap only when none is recorded yet, so a later BitmapDrawable does not
        // change the measured ratio.
        if (bitmap == null && drawable instanceof BitmapDrawable) {
            this.bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        // Decodes the resource again only for its size. A resource that is not a bitmap decodes to
        // null, which leaves the default measurement.
        this.bitmap = BitmapFactory.decodeResource(getResources(), resId);
        super.setImageResource(resId);
    }
}
