/*
 * Draws a filled, bordered gradient shape whose position is shifted by a stroke width taken from a
 * separate paint. The constructor sets the fill color, the starting bounds and a border drawn with
 * the fill paint. In non-inset mode, draw recomputes the bounds from the canvas clip on every
 * call. In inset mode, draw keeps the bounds and translates the canvas instead.
 */
package com.pspdfkit.internal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class StrokeOffsetDrawable extends GradientDrawable {

    private final boolean insetMode;
    private final boolean shiftLeft;
    private final boolean shiftRight;
    private final int strokeWidth;

    public StrokeOffsetDrawable(@ColorInt int fillColor, @IntRange(from = 0) int width, @IntRange(from = 0) int height,
                                @NonNull Paint fillPaint, @NonNull Paint strokePaint, @FloatRange(from = 0.0d) float cornerRadius, boolean insetMode, boolean shiftLeft,
                                boolean shiftRight) {
        super();

        // The cast truncates the stroke width, so a 3.7 px stroke gives an offset of 3.
        this.strokeWidth = (int) strokePaint.getStrokeWidth();

        this.insetMode = insetMode;
        this.shiftLeft = shiftLeft;
        this.shiftRight = shiftRight;

        setColor(fillColor);

        setBounds(0, 0, width, height);
        if (insetMode) {
            // Only inset mode sets a corner radius; otherwise the radius is left unset.
            setCornerRadius(cornerRadius);
        }
        // The border is half the fill paint's stroke width after truncation, so 5.0 gives 5 / 2 =
        // 2.
        setStroke((int) fillPaint.getStrokeWidth() / 2, fillPaint.getColor());
    }

    @Override
    public void draw(Canvas canvas) {
        if (!insetMode) {
            final Rect rect = new Rect(canvas.getClipBounds());
            // With a clip of 0,0,100,50 and a stroke width of 4, the bounds become 4,4,96,46,
            // replacing the bounds set in the constructor.
            rect.inset(strokeWidth, strokeWidth);
            if (shiftLeft) {
                rect.offset(-strokeWidth, 0);
            }
            // If both shift flags are set, the two offsets cancel out.
            if (shiftRight) {
                rect.offset(strokeWidth, 0);
            }
            setBounds(rect);
        } else {
            // Inset mode keeps its bounds and moves the canvas instead; the translation is
            // undone after drawing.
            canvas.save();
            if (shiftLeft) {
                canvas.translate(-strokeWidth, 0);
            }
            if (shiftRight) {
                canvas.translate(strokeWidth, 0);
            }
        }
        super.draw(canvas);
        // The restore is guarded by the same flag as the save, so the saves and restores stay
        // paired.
        if (insetMode) {
            canvas.restore();
        }
    }
}
