/*
 * Draws circular avatar bitmaps: a filled oval in a given colour carrying either white initials or
 * a scaled person icon, plus a helper that crops an existing bitmap to an oval. createAvatarBitmap
 * is the main entry; with empty initials it hands off to createImageBitmap, otherwise it draws one
 * initial and can erase a round notch in the bottom-right corner. Each drawing method builds a
 * fresh bitmap, clears it, fills the background oval and then draws content centred on it, sharing
 * no state.
 */
package com.bravirio.de.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravirio.de.sip.R;

public class AvatarBitmaps {

    private static final String TAG = "g";

    /**
     * Renders the whole initials string in white over an oval of backgroundColor; avatarInitials
     * must be non-null and non-empty, and backgroundColor non-null, since its length and first
     * character are read and the Integer is unboxed.
     */
    public static Bitmap createLetterBitmap(Context context, int width, int height, Integer backgroundColor, String avatarInitials) throws Exception {
        if (context == null) {
            throw new Exception(TAG+" Context cannot be null");
        }

        // Only zero is rejected here; a negative size passes and is left to Bitmap.createBitmap to
        // refuse.
        if (width == 0 || height == 0) {
            throw new Exception(TAG+" Width and height need to be > 0");
        }

        // img will be a perfect circle
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas1 = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clearing to fully transparent first keeps the corners outside the oval see-through, so
        // the result looks round when width equals height.
        canvas1.drawARGB(0, 0, 0, 0);
        paint.setColor(backgroundColor);
        canvas1.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);

        // Text size drops by 10 per extra character: at height 100, one letter gets 90, two get
        // 80, three get 70; any other length keeps the paint's default size.
        if(avatarInitials.length() == 1) {
            textPaint.setTextSize(canvas1.getHeight() - 10);
        }else if(avatarInitials.length() == 2){
            textPaint.setTextSize(canvas1.getHeight() - 20);
        }else if(avatarInitials.length() == 3){
            textPaint.setTextSize(canvas1.getHeight() - 30);
        }

        textPaint.setTextAlign(Paint.Align.CENTER);


        float xPositionCenter = canvas1.getWidth()/2;
        float yPositionCenter = canvas1.getHeight()/2;
        Rect bounds = new Rect();
        textPaint.getTextBounds(avatarInitials, 0, 1, bounds);
        // drawText takes a baseline, so lowering it by half the measured glyph height centres the
        // glyph: centre 50 with a 58-pixel-tall first glyph puts the baseline at 79.
        float y = yPositionCenter + Math.abs(bounds.height())/2;
        canvas1.drawText(avatarInitials, xPositionCenter, y , textPaint);

        return output;
    }



    /**
     * padding is taken off each dimension and must be smaller than both width and height, or the
     * scaled icon size is not positive and createScaledBitmap fails.
     */
    public static Bitmap createImageBitmap(Context context, int width, int height, int color, int padding) throws Exception {
        if (context == null) {
            throw new Exception(TAG+" Context cannot be null");
        }

        if (width == 0 || height == 0) {
            throw new Exception(TAG+" Width and height need to be > 0");
        }

        // img will be a perfect circle
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas1 = new Canvas(output);

        Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_person_white_48dp);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas1.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas1.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Paint imagePaint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        Bitmap iconBitmap = Bitmap.createScaledBitmap(image, canvas1.getWidth() - padding, canvas1.getHeight() - padding, true);

        // Offsets are half the leftover space: a 100x100 bitmap with padding 20 gets an 80x80 icon
        // drawn at (10, 10).
        canvas1.drawBitmap(iconBitmap, canvas1.getWidth() / 2 - iconBitmap.getWidth() / 2, canvas1.getHeight() / 2 - iconBitmap.getHeight() / 2, imagePaint );

        return output;
    }

    /**
     * Draws only the first character of avatarInitials, upper-cased; color must be non-null
     * because it is unboxed.
     */
    public static Bitmap createAvatarBitmap(Context context, int width, int height, Integer color, String avatarInitials, int edgingRadius, int padding) throws Exception {
        if (context == null) {
            throw new Exception(TAG+" Context cannot be null");
        }

        if (width == 0 || height == 0) {
            throw new Exception(TAG+" Width and height need to be > 0");
        }
        if(Helpers.isEmpty(avatarInitials)){
            return createImageBitmap(context, width, height, color, padding);
        }

        // img will be a perfect circle
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas1 = new Canvas(output);

        // define the color background
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas1.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas1.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // put text in the middle
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        // Size is height minus 40, but below 40 the full height is used so it stays positive:
        // height 96 gives 56, height 30 gives 30.
        if(canvas1.getHeight() < 40){
            textPaint.setTextSize(canvas1.getHeight());
        }else{
            textPaint.setTextSize(canvas1.getHeight() - 40);
        }
        textPaint.setTextAlign(Paint.Align.CENTER);


        float xPositionCenter = canvas1.getWidth()/2;
        float yPositionCenter = canvas1.getHeight()/2;
        Rect bounds = new Rect();
        textPaint.getTextBounds(avatarInitials.substring(0,1).toUpperCase(), 0, 1, bounds);
        float y = yPositionCenter + Math.abs(bounds.height())/2;
        canvas1.drawText(avatarInitials.substring(0,1).toUpperCase(), xPositionCenter, y , textPaint);

        // CLEAR replaces the earlier SRC_IN on this paint and zeroes every pixel under the circle,
        // oval and letter alike; the circle touches the right and bottom edges, so width 100 with
        // radius 12 centres it at (88, 88).
        if(edgingRadius > 0) {
            // cut a circle out of the bottom-right corner
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas1.drawCircle(width - edgingRadius, height - edgingRadius, edgingRadius, paint);
        }
        return output;
    }

    /**
     * Returns a new ARGB_8888 copy of bitmap cropped to its inscribed oval; the input is recycled,
     * so the caller must not use it afterwards.
     */
    public static Bitmap makeCircular(Bitmap bitmap){

        Bitmap output = Bitmap.createBitmap(bitmap .getWidth(),
                bitmap .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap .getWidth(),bitmap .getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // Under SRC_IN only this oval's alpha matters, so source pixels survive where the oval is
        // opaque and the red value itself is discarded.
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap , rect, rect, paint);
        bitmap .recycle();
        return output;
    }
}
