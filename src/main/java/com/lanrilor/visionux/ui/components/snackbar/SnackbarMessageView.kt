package com.lanrilor.visionux.ui.components.snackbar

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.ui.kit.res.R

/************************************************************************************
 * Custom text view for use inside Snackbar. Extends AppCompatTextView.
 ************************************************************************************/
class SnackbarMessageView : AppCompatTextView {
    /************************************************************************************
     * Two lines padding vertical
     ************************************************************************************/
    @SuppressLint("PrivateResource")
    private val twoLinesPaddingVertical: Int = resources.getDimensionPixelSize(R.dimen.design_snackbar_padding_vertical_2lines)

    /************************************************************************************
     * Single line padding vertical
     ************************************************************************************/
    @SuppressLint("PrivateResource")
    private val singleLinePaddingVertical: Int = resources.getDimensionPixelSize(R.dimen.design_snackbar_padding_vertical)

    /************************************************************************************
     * Snackbar top margin
     ************************************************************************************/
    private val snackbarTopMargin: Int = resources.getDimensionPixelOffset(R.dimen.snackbar_top_margin)

    /************************************************************************************
     * Constructor that takes a Context as a parameter.
     *
     * @param context The Context in which it is running.
     ************************************************************************************/
    constructor(context: Context): super(context)

    /************************************************************************************
     * Constructor that takes a Context and an AttributeSet as parameters.
     *
     * @param context The Context in which it is running.
     * @param attrs The AttributeSet containing attributes.
     ************************************************************************************/
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    /************************************************************************************
     * Constructor that takes a Context, an AttributeSet, and a default style as parameters.
     *
     * @param context The Context in which it is running.
     * @param attrs The AttributeSet containing attributes.
     * @param defStyle The default style resource ID.
     ************************************************************************************/
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle)

    /************************************************************************************
     * Sets the padding of the Snackbar message view based on the number of lines displayed.
     *
     * @param left The left padding, in pixels.
     * @param top The top padding, in pixels.
     * @param right The right padding, in pixels.
     * @param bottom The bottom padding, in pixels.
     ************************************************************************************/
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Padding pairs are matched by exact pixel value, so any caller passing the same numbers
        // gets remapped, whatever its reason.
        val paddingTop: Int
        val paddingBottom: Int
        // Case one: top is the two-line dimension and bottom is two-line minus single-line. For
        // example, with 24px and 14px, a call (l, 24, r, 10) becomes (l, snackbarTopMargin, r, 0).
        if(top == twoLinesPaddingVertical && bottom == twoLinesPaddingVertical - singleLinePaddingVertical) {
            paddingTop = snackbarTopMargin
            paddingBottom = 0
        } else if(top == twoLinesPaddingVertical && bottom == twoLinesPaddingVertical) {
            paddingTop = snackbarTopMargin
            paddingBottom = snackbarTopMargin
        } else {
            paddingTop = top
            paddingBottom = bottom
        }
        super.setPadding(left, paddingTop, right, paddingBottom)
    }
}
