/*
 * Draws a rounded horizontal progress bar: a faint track across the full bounds and, over it, a
 * filled part whose width follows the drawable's level, read as a percentage. At level 0 nothing
 * is drawn, not even the track. The alpha set on the drawable scales the alpha byte of both colors
 * at draw time, and a change of level triggers a redraw.
 */
package com.tormerio.keyboardutils.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.R;

public final class LevelProgressDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int trackColor = 0x19000000;

    private int progressColor;
    private int padding = 10;
    private int barHeight = 20;
    private int level = 0;
    private boolean clipped = false;
    private int alpha = 255;

    public LevelProgressDrawable() {
        // Resolved once from the application context, so AppContext must already hold a context
        // when the drawable is built.
        progressColor = AppContext.getContext().getResources().getColor(R.color.downloading_progress_foreground);
    }

    @Override
    public void draw(Canvas canvas) {
        // Level 0 skips both the track and the fill, so an idle bar is invisible.
        if (getLevel() != 0) {
            drawBar(canvas, getLevel(), progressColor);
        }
    }

    private void drawBar(Canvas canvas, int level, int color) {
        Rect bounds = getBounds();
        // The level counts as a percent of the width: with bounds 200 px wide and level 50,
        // progress = 200 * 50 * 0.01 = 100, so the fill ends halfway.
        int progress = (int) (bounds.width() * level * 0.01f);
        int left = bounds.left;
        int height = bounds.height();
        // Equals bounds.top, so the bar fills the whole bounds height.
        int top = bounds.bottom - height;
        int right = bounds.width() + left;
        int bottom = height + top;
        int progressRight = progress + left;
        int progressBottom = height + top;
        // Half the height as corner radius gives both ends a semicircular cap.
        int radius = height / 2;

        // setColor also replaces the paint's alpha with the color's own alpha byte, so setAlpha
        // must come after it.
        paint.setColor(trackColor);
        // Scales the color's alpha by the drawable alpha: track alpha 0x19 (25) with alpha 128
        // gives 25 * 128 / 255 = 12.
        paint.setAlpha((trackColor >>> 24) * alpha / 255);
        canvas.drawRoundRect(new RectF(left, top, right, bottom), radius, radius, paint);

        paint.setColor(color);
        paint.setAlpha((color >>> 24) * alpha / 255);
        // Drawn after the track with the same top, bottom and radius, so the fill sits exactly on
        // top of it.
        canvas.drawRoundRect(new RectF(left, top, progressRight, progressBottom), radius, radius, paint);
    }

    @Override
    public boolean getPadding(Rect padding) {
        // All four sides get the same inset of 10.
        padding.set(this.padding, this.padding, this.padding, this.padding);
        return this.padding != 0;
    }

    @Override
    protected boolean onLevelChange(int level) {
        this.level = level;
        invalidateSelf();
        // Returning true tells Drawable that the level change altered the appearance.
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        // The stored value is what drawBar uses to scale both colors; drawBar sets the paint alpha
        // again on every draw.
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reads the paint's current color, which after a draw is the progress color with its
        // scaled alpha.
        return toOpacity(paint.getColor());
    }

    // Maps the alpha byte of an ARGB color to a PixelFormat opacity value.
    public static int toOpacity(int alpha) {
        // Keeps only the top byte: 0xFF... gives OPAQUE, 0x00... TRANSPARENT, and 0x19000000
        // (alpha 25) TRANSLUCENT.
        int a = alpha >>> 24;
        if (a == 255) {
            return PixelFormat.OPAQUE;
        } else if (a == 0) {
            return PixelFormat.TRANSPARENT;
        } else {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
