/*
 * Draws a horizontal progress bar: the part up to the drawable's level, out of 10000, in green and
 * the rest in grey, with a two-pixel gap at the split. Example: with bounds from 0 to 300 and
 * level 5000, the split falls at 150, so green ends at 149 and grey starts at 151.
 */
package com.telteno.ms.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.telteno.ms.R;

public class ScanProgressDrawable extends Drawable {

    private final Paint paint = new Paint();
    private final Resources resources;

    public ScanProgressDrawable(Resources resources) {
        this.resources = resources;
    }

    @Override
    protected boolean onLevelChange(final int level) {
        // Returning true reports a visible change, and invalidateSelf asks for a redraw at the new
        // level.
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(final Canvas canvas) {
        final int level = getLevel();
        final Rect bounds = getBounds();
        final float barWidth = bounds.width();

        paint.setColor(resources.getColor(R.color.green_block_color));
        canvas.drawRect(bounds.left, bounds.top, level * barWidth / 10000 - 1, bounds.bottom, paint);

        paint.setColor(resources.getColor(R.color.grey_block_color));
        canvas.drawRect(level * barWidth / 10000 + 1, bounds.top, bounds.right, bounds.bottom, paint);
    }

    @Override
    public void setAlpha(final int alpha) {
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
