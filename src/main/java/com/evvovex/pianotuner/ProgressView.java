/*
 * Draws a bitmap twice into its bounds: first whole and faded, then at the paint's own alpha but
 * clipped to a strip rising from the bottom edge, whose height is progression times the bounds'
 * height. setProgression may run on any thread. It stores the value and has invalidateSelf run on
 * the main looper, so the next draw on the UI thread reads the new share. setAlpha and
 * setColorFilter change the one paint that both passes use.
 */
package com.evvovex.pianotuner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Shows how far a measure has come: the image faded, with the share reached filled in from the
 * bottom.
 */
public class ProgressView extends Drawable {

    /**
     * Out of 255 and scaled by the paint's alpha: with setAlpha(128) the faded pass draws at 60 *
     * 128 / 255 = 30.
     */
    private static final int FADED_ALPHA = 60;

    private final Bitmap image;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is written from any thread and read in draw on the UI thread.
     */
    private volatile double progression = 0;

    public ProgressView(Bitmap image) {
        this.image = image;
    }

    /**
     * From 0, nothing filled, to 1, all filled. It may come from any thread.
     */
    public void setProgression(double progression) {
        this.progression = progression;
        // invalidateSelf has to run on the main thread; from another thread the call is posted
        // there instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidateSelf();
        } else {
            uiHandler.post(this::invalidateSelf);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int alpha = paint.getAlpha();
        // The alpha is lowered only for this pass and put back on the next line, so the filled
        // pass and later draws keep the caller's alpha.
        paint.setAlpha(FADED_ALPHA * alpha / 255);
        canvas.drawBitmap(image, null, bounds, paint);
        paint.setAlpha(alpha);
        // Saving and restoring keeps the clip from reaching whatever the canvas draws next.
        canvas.save();
        // The top edge is the bottom minus the rounded filled height: a 200-pixel-high bounds at
        // 0.25 keeps only the lowest 50 rows.
        canvas.clipRect(bounds.left, bounds.bottom - (int) Math.round(bounds.height() * progression),
                bounds.right, bounds.bottom);
        canvas.drawBitmap(image, null, bounds, paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return image.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return image.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The faded pass lets what lies beneath show through.
        return PixelFormat.TRANSLUCENT;
    }
}
