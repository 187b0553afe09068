/*
 * Lays out property inspector item views in one vertical column and leaves room around each child
 * for the offsets that the inspector's item decorations request. Both measuring and layout sum
 * those offsets per child through calculateItemOffsets into a shared scratch rect, and each caller
 * reads that rect right after the call. onMeasure also records the total decoration height.
 * dispatchDraw lets every decoration paint below and above the children.
 */
package com.pspdfkit.ui.inspector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * The view has only a code constructor that takes the owning inspector, so it cannot be inflated
 * from XML, and the lint warning for that is suppressed.
 */
@SuppressLint("ViewConstructor")
class PropertyInspectorLayout extends ViewGroup {

    @NonNull private final PropertyInspector propertyInspector;

    /**
     * Scratch rect that holds the summed decoration offsets of the child last passed to
     * calculateItemOffsets; it is overwritten for each child, so its values are valid only right
     * after that call.
     */
    @NonNull private final Rect childMarginRect = new Rect();

    @NonNull private final Rect decorationOffsets = new Rect();

    /**
     * Sum of top and bottom decoration offsets over all children, set only when onMeasure runs
     * with a height mode other than EXACTLY; with EXACTLY it keeps the value from the last such
     * pass.
     */
    private int decorationHeight = 0;

    public PropertyInspectorLayout(@NonNull Context context, @NonNull PropertyInspector inspector) {
        super(context);
        propertyInspector = inspector;
    }

    // Sums up the offsets requested by all item decorations for the given child.
    private void calculateItemOffsets(@NonNull InspectorView child, @NonNull Rect out) {
        out.set(0, 0, 0, 0);
        for (PropertyInspector.ItemDecoration decoration : propertyInspector.getItemDecorations()) {
            // Cleared before each decoration, so one that sets only some sides adds nothing left
            // over from the previous one; for example, top offsets of 4 and 2 from two decorations
            // give out.top 6.
            decorationOffsets.set(0, 0, 0, 0);
            decoration.getItemOffsets(decorationOffsets, child, propertyInspector);
            out.left += decorationOffsets.left;
            out.top += decorationOffsets.top;
            out.right += decorationOffsets.right;
            out.bottom += decorationOffsets.bottom;
        }
    }

    /**
     * Measures one child, which must be an InspectorView, after removing the given padding, its
     * margins when it has MarginLayoutParams, and its decoration offsets; afterwards
     * childMarginRect holds that child's offsets.
     */
    private void measureChild(
            @NonNull View child,
            int widthMeasureSpec,
            int paddingX,
            int heightMeasureSpec,
            int paddingY) {

        final ViewGroup.LayoutParams lp = child.getLayoutParams();
        calculateItemOffsets((InspectorView) child, childMarginRect);
        if (lp instanceof MarginLayoutParams) {
            paddingX += ((MarginLayoutParams) lp).leftMargin + ((MarginLayoutParams) lp).rightMargin;
            paddingY += ((MarginLayoutParams) lp).topMargin + ((MarginLayoutParams) lp).bottomMargin;
        }
        paddingX += (childMarginRect.left + childMarginRect.right);
        paddingY += (childMarginRect.top + childMarginRect.bottom);
        // getChildMeasureSpec subtracts the accumulated padding, so with a 300 px EXACTLY width,
        // 16 px padding and 8 px decoration offsets on each side, a MATCH_PARENT child is given
        // EXACTLY 268 px.
        final int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, paddingX, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, paddingY, lp.height);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    public int getDecorationHeight() {
        return decorationHeight;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn later by super.dispatchDraw, so whatever onDraw paints ends up
        // beneath them, while onDrawOver paints on top.
        for (PropertyInspector.ItemDecoration decoration : propertyInspector.getItemDecorations()) {
            decoration.onDraw(canvas, propertyInspector);
        }
        super.dispatchDraw(canvas);
        for (PropertyInspector.ItemDecoration decoration : propertyInspector.getItemDecorations()) {
            decoration.onDrawOver(canvas, propertyInspector);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed top to bottom starting at the top of this layout. Each one starts where the previous
        // child's bottom decoration offset ends. Bottom margins from MarginLayoutParams are not
        // added to the running position.
        int position = 0;
        // Example: a first child with top offset 8, bottom offset 4, no margins and measured
        // height 40 is placed at top 8, and the next child starts from position 52.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            calculateItemOffsets((InspectorView) child, childMarginRect);

            int childLeft = childMarginRect.left;
            int childTop = position;
            if (child.getLayoutParams() instanceof MarginLayoutParams) {
                childLeft += ((MarginLayoutParams) child.getLayoutParams()).leftMargin;
                childTop += ((MarginLayoutParams) child.getLayoutParams()).topMargin;
            }
            childTop += childMarginRect.top;

            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            position = childTop + childMarginRect.bottom + child.getMeasuredHeight();
        }
    }

    /**
     * Width is the exact size under EXACTLY; otherwise it is the widest child plus its horizontal
     * offsets, but at least the horizontal padding. Height is the exact size under EXACTLY;
     * otherwise it is the padding plus each child's height and vertical offsets.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int measuredWidth = 0;
        int measuredHeight = 0;
        int paddingX = getPaddingLeft() + getPaddingRight();

        // With EXACTLY the children are not measured in that dimension's loop. If both modes are
        // EXACTLY, the children are measured once in the height branch.
        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = widthSize;
        } else {
            measuredWidth = paddingX;
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                measureChild(child, widthMeasureSpec, paddingX, heightMeasureSpec, 0);
                measuredWidth =
                        Math.max(
                                child.getMeasuredWidth() + childMarginRect.left + childMarginRect.right,
                                measuredWidth);
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
            // The width branch skipped the children, so they are measured here, which keeps their
            // measured sizes current for onLayout.
            if (widthMode == MeasureSpec.EXACTLY) {
                for (int i = 0; i < getChildCount(); i++) {
                    measureChild(getChildAt(i), widthMeasureSpec, paddingX, heightMeasureSpec, 0);
                }
            }
        } else {
            measuredHeight = getPaddingTop() + getPaddingBottom();
            decorationHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                // The height used so far is passed as vertical padding, so each later child gets
                // less of a bounded height. Example: top and bottom padding of 10 and one child of
                // height 40 with offsets 8 and 4 give measuredHeight 62 and decorationHeight 12.
                measureChild(child, widthMeasureSpec, paddingX, heightMeasureSpec, measuredHeight);
                measuredHeight +=
                        child.getMeasuredHeight() + childMarginRect.top + childMarginRect.bottom;
                decorationHeight += childMarginRect.top + childMarginRect.bottom;
            }
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

}
