/*
 * Header view that binds a CustomHeaderWithActionableText. After the base binding, it finds the
 * actionable text view in the layout and applies the text, the optional color and the all-caps
 * flag. Headers of any other type get only the base binding and an error log. Test accessors
 * expose the title, the summary and the text view.
 */
package com.lanrilor.login.ui.settings.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.lanrilor.core.R
import com.lanrilor.login.ui.settings.model.CustomHeader
import com.lanrilor.login.ui.settings.model.CustomHeaderWithActionableText
import com.lanrilor.ui.widget.AWTextView

class SdkHeaderViewWithActionableText : SdkHeaderView {

    @VisibleForTesting
    internal fun getTitleSetForTest() = titleView.text

    @VisibleForTesting
    internal fun getSummaryForTest() = summaryView.text

    /**
     * Assigned only in bindActionableText, so reading it before a matching bindHeader call throws.
     */
    @VisibleForTesting
    internal lateinit var actionableTextView: AWTextView

    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private fun bindActionableText(headerWithActionableText: CustomHeaderWithActionableText) {
        // The layout must contain actionable_text_view; otherwise !! throws a
        // NullPointerException.
        actionableTextView = findViewById<AWTextView>(R.id.actionable_text_view)!!
        actionableTextView.setText(headerWithActionableText.actionableText)
        // A null color leaves the view's current text color unchanged.
        headerWithActionableText.actionableTextColor?.let {
            actionableTextView.setTextColor(it)
        }
        actionableTextView.setAllCaps(headerWithActionableText.allCaps)
    }

    override fun bindHeader(header: CustomHeader) {
        // The base binding runs first, so the title and summary are set even when the header type
        // does not match.
        super.bindHeader(header)
        if (header is CustomHeaderWithActionableText) {
            bindActionableText(header)
        } else {
            Log.e("SdkHeaderViewWEndText", "SdkHeaderViewWithActionableText must be used with a CustomHeaderWithActionableText")
        }
    }
}
