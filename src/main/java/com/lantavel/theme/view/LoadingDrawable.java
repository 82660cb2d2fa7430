/*
 * Draws a horizontal progress bar: a rounded track that fills the bounds, then a rounded fill
 * whose right edge follows the drawable's level, clamped at 100. The intrinsic size is fixed at
 * construction from the system display density. Alpha and color filter changes go to both paints
 * and ask for a redraw, as does every level change.
 */
package com.lantavel.theme.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Horizontal rounded progress bar. The level runs 0..100 (not the usual 0..10000), as set by
 * SplashActivity; levels above 100 draw a full bar.
 */
public class LoadingDrawable extends Drawable {

    private static final int TRACK_COLOR = 0xFFE0E0E0;
    private static final int PROGRESS_COLOR = 0xFF42A5F5;
    private static final int MAX_LEVEL = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int width;
    private final int height;

    public LoadingDrawable() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Converts 200 dp by 8 dp to pixels, rounding to the nearest pixel: at density 3 this
        // gives 600 by 24.
        width = (int) (200 * density + 0.5f);
        height = (int) (8 * density + 0.5f);
        trackPaint.setColor(TRACK_COLOR);
        progressPaint.setColor(PROGRESS_COLOR);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A radius of half the height makes both ends fully round, so the bar is a pill shape.
        float radius = bounds.height() / 2f;
        rect.set(bounds);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);

        // Worked example with bounds 0..600: level 50 gives fraction 0.5 and the fill ends at x
        // 300. Level 250 is clamped to 100 and fills the whole track. Level 0 skips the fill
        // entirely.
        float fraction = Math.min(getLevel(), MAX_LEVEL) / (float) MAX_LEVEL;
        if (fraction > 0) {
            // Only the right edge moves. The rect still holds the full bounds from the track draw,
            // so the fill keeps the same top, bottom and left.
            rect.right = bounds.left + bounds.width() * fraction;
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        // setLevel is called directly on the drawable, so the redraw has to be asked for here.
        invalidateSelf();
        // Returning true reports that the drawable's appearance changed with the new level.
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        trackPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        trackPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
