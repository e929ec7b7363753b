/*
 * Crops a loaded bitmap to a centered square, stretches it over the whole target view and masks it
 * to a circle before showing it. On each display call the view size gives the circle center and
 * radius, which are kept in fields. The shorter side of the bitmap gives a centered square source
 * region. An anti-aliased circle drawn into a new view-sized ARGB_4444 bitmap then acts as a mask
 * for the SRC_IN draw, and the result replaces the view's image.
 */
package com.bravirio.de.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class CircleBitmapDisplayer implements BitmapDisplayer {
    private float centerX; // x coordinate of center
    private float centerY; // y coordinate of center
    private float radius;  // radius
    /**
     * The only constructor sets this to true, so display recomputes the radius from the view size
     * on every call.
     */
    private boolean autoRadius = false;

    public CircleBitmapDisplayer() {
        autoRadius = true;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Any wrapper other than ImageViewAware is rejected before any drawing is done.
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }
        ImageViewAware imageViewAware = (ImageViewAware) imageAware;
        int width = imageViewAware.getWidth();
        int height = imageViewAware.getHeight();

        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();

        // get coordinates of circle center
        centerX = width / 2.0f;
        centerY = height / 2.0f;

        // get radius of circle
        if (autoRadius) radius = ((width < height) ? width : height) / 2.0f;

        // calculate source bitmap rect

        Rect srcRect;

        // Takes a centered square from the longer side. A 100x160 bitmap gives margin 30 and the
        // rect (0,30,100,130). An odd difference rounds down, shifting the crop half a pixel
        // toward the top or left.
        if (bWidth < bHeight) {
            int margin = (bHeight - bWidth) / 2;
            srcRect = new Rect(0, margin, bWidth, bWidth + margin);
        } else {
            int margin = (bWidth - bHeight) / 2;
            srcRect = new Rect(margin, 0, bHeight + margin, bHeight);
        }

        // destination rect covering the whole view
        RectF dstRect = new RectF(0, 0, width, height);
        float cx = centerX;
        float cy = centerY;
        float r = radius;

        // create and paint background bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas drawCanvas = new Canvas(resizedBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The circle's alpha is the mask that the SRC_IN draw below keeps.
        drawCanvas.drawCircle(cx, cy, r - 0f, paint);

        // paint to background bitmap source bitmap within circle (round border corners and bitmap itself)
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        drawCanvas.drawBitmap(bitmap, srcRect, dstRect, paint);

        imageViewAware.setImageBitmap(resizedBitmap);
    }
}
