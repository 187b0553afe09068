/*
 * Draws rounded highlight boxes over the page rectangles of one search result, filling them with a
 * multiply blend and, when selected, outlining them with an overlay blend. updateStyle supplies
 * padding, radius limits, note size and colors, and setMatrix then uses those values to map the
 * padded page rects to screen rects, choose one corner radius and set the drawable bounds. draw
 * paints the stored screen rects. A selected drawable starts a grow-and-shrink animation on its
 * first draw, widening every rect by animatedInset. The paints are static, so colors from the
 * latest updateStyle call apply to every instance.
 */
package com.pspdfkit.ui.search;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.internal.SearchHighlightStyle;
import com.pspdfkit.ui.drawable.MatrixDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for displaying search highlights on top of the PDF.
 *
 */
class SearchHighlightDrawable extends MatrixDrawable {

    private static final Xfermode OVERLAY_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
    private static final Xfermode MULTIPLY_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

    /**
     * Duration in milliseconds of one direction; with one reversed repeat the full grow-and-shrink
     * takes twice this.
     */
    private static final int ANIMATION_DURATION = 150;

    /**
     * Scratch rect shared by all instances so draw can widen a copy without allocating or touching
     * the stored rects.
     */
    private static final RectF TEMP_RECT = new RectF();

    /**
     * Shared by every drawable, so a color or stroke width set through updateStyle on one instance
     * changes how all of them draw.
     */
    private static final Paint FILL_PAINT = new Paint();
    private static final Paint STROKE_PAINT = new Paint();

    static {
        FILL_PAINT.setStyle(Paint.Style.FILL);
        FILL_PAINT.setXfermode(MULTIPLY_XFERMODE);

        STROKE_PAINT.setStyle(Paint.Style.STROKE);
        STROKE_PAINT.setXfermode(OVERLAY_XFERMODE);
    }

    /**
     * One screen-space rect per page rect, index-aligned with searchResult.textBlock.pageRects and
     * overwritten in place by setMatrix.
     */
    @NonNull
    private final List<RectF> rects;
    private final boolean selected;
    @NonNull
    private final SearchResult searchResult;

    /**
     * True from construction for a selected result until the first draw consumes it.
     */
    private boolean animationPending;
    /**
     * Current outward growth in screen pixels; zero when no animation is running.
     */
    private float animatedInset;
    private float cornerRadius;

    private int textPadding;
    private int annotationPadding;

    private int animationLength;
    private int minCornerRadius;
    private int maxCornerRadius;
    private float heightRatio;

    private int noteSize;

    /**
     * @param selected {@code true} will animate the drawable and add stroke around it.
     */
    SearchHighlightDrawable(@NonNull final SearchResult searchResult, final boolean selected) {
        this.searchResult = searchResult;
        animationPending = selected;
        this.selected = selected;
        // Preallocated to the page rect count so setMatrix can write each rect by index.
        rects = new ArrayList<>(searchResult.textBlock.pageRects.size());
        for (int i = 0; i < searchResult.textBlock.pageRects.size(); i++) {
            rects.add(new RectF());
        }
    }

    private void onAnimationUpdate(ValueAnimator animation) {
        animatedInset = (float) animation.getAnimatedValue();
        invalidateSelf();
    }

    private void startAnimation() {
        // Runs 0 to animationLength and back; with animationLength 10 the inset rises to 10 over
        // 150 ms, then falls to 0 over the next 150 ms.
        final ValueAnimator animator = ObjectAnimator.ofFloat(0, animationLength);
        animator.addUpdateListener(this::onAnimationUpdate);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(1);
        animator.start();
        invalidateSelf();
    }

    /**
     * Must run after updateStyle, since it reads the padding, radius limits and note size. The
     * radius ends as the largest clamped per-rect value: with min 2, max 8 and heightRatio 0.25,
     * rects 20 and 40 px high give 5 and then 8, because 10 is clamped to 8.
     */
    @Override
    public void setMatrix(@NonNull final Matrix matrix) {
        super.setMatrix(matrix);

        // First find the min corner radius.
        cornerRadius = minCornerRadius;

        final RectF tempRect = new RectF();
        for (int i = 0; i < searchResult.textBlock.pageRects.size(); i++) {
            final RectF rectF = rects.get(i);
            // Padding is added in page space before mapping, so its size on screen scales with the
            // matrix.
            tempRect.set(searchResult.textBlock.pageRects.get(i));
            if (searchResult.annotation != null) {
                // Annotation results use the annotation padding.
                tempRect.inset(-annotationPadding, annotationPadding);
            } else {
                // Text results use the text padding.
                tempRect.inset(-textPadding, textPadding);
            }

            rectF.set(tempRect);
            matrix.mapRect(rectF);

            // Note results drop the mapped size and use a fixed screen square. For example,
            // noteSize 32 and padding 4 give framePadding 20, which makes a 40 by 40 square.
            if (searchResult.annotation != null && searchResult.annotation.getType() == AnnotationType.NOTE) {
                // If this is a note we want it to be a square, not a rectangle.
                final int framePadding = noteSize / 2 + annotationPadding;
                // Make sure the rectangle has the same center as the original one.
                rectF.set(rectF.centerX() - framePadding, rectF.centerY() - framePadding,
                        rectF.centerX() + framePadding, rectF.centerY() + framePadding);
            }

            // The corner radius follows the highest rect on screen, clamped to the min and max radius.
            cornerRadius = Math.max(cornerRadius, Math.max(minCornerRadius, Math.min(rectF.height()
                    * heightRatio, maxCornerRadius)));

            // update bounds box
            int left = (int) rectF.left;
            // Left and top truncate while right and bottom round up, so for non-negative
            // coordinates the integer bounds enclose the float rect; for example, 10.6 to 20.2
            // becomes 10 to 21.
            int top = (int) rectF.top;
            int right = (int) Math.ceil(rectF.right);
            int bottom = (int) Math.ceil(rectF.bottom);

            // The first rect resets the bounds and later rects only grow them; with no page rects
            // the bounds are left as they were.
            if (i == 0) {
                getBounds().set(left, top, right, bottom);
            } else {
                getBounds().union(left, top, right, bottom);
            }

        }
    }

    /**
     * This method will let drawable know about the style and annotation size for styling notes.
     */
    void updateStyle(@NonNull final SearchHighlightStyle style, final int noteSize) {
        // These writes go to the static paints, so they restyle every existing drawable, not just
        // this one.
        FILL_PAINT.setColor(style.fillColor);
        STROKE_PAINT.setColor(style.strokeColor);
        STROKE_PAINT.setStrokeWidth(style.strokeWidth);
        textPadding = style.textPadding;
        annotationPadding = style.annotationPadding;
        animationLength = style.animationLength;
        heightRatio = style.heightRatio;
        minCornerRadius = style.minCornerRadius;
        maxCornerRadius = style.maxCornerRadius;
        this.noteSize = noteSize;
        invalidateSelf();
    }

    @NonNull
    public SearchResult getSearchResult() {
        return searchResult;
    }

    @Override
    public void draw(@NonNull final Canvas c) {
        // The flag is cleared before starting, so the invalidations from onAnimationUpdate do not
        // start the animation again.
        if (animationPending) {
            animationPending = false;
            startAnimation();
        }
        for (final RectF rectF : rects) {
            // The inset is applied to a copy, so the stored rects stay at their mapped size after
            // the animation ends.
            TEMP_RECT.set(rectF);
            if (animatedInset != 0) {
                TEMP_RECT.inset(-animatedInset, -animatedInset);
            }

            c.drawRoundRect(TEMP_RECT, cornerRadius, cornerRadius, FILL_PAINT);
            // Only the selected result gets the outline; the others are fill only.
            if (selected) {
                c.drawRoundRect(TEMP_RECT, cornerRadius, cornerRadius, STROKE_PAINT);
            }

        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Do nothing.
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the fill and stroke blend with the page beneath them.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Do nothing.
    }

    /**
     * @return whether this drawable highlights the selected search result.
     */
    public boolean getSelected() {
        return selected;
    }
}
