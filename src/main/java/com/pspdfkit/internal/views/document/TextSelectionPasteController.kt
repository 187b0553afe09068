/*
 * Coordinates the two popup toolbars a PdfFragment can show over a page: a text selection toolbar,
 * built only when the configuration enables it, and a one-item paste toolbar. currentToolbar
 * records which one is on screen, so showing one first dismisses the other. Handle drag events
 * hide the selection toolbar while a handle moves and scroll back to the selection when dragging
 * stops. A 150 ms delayed task brings the current toolbar back, and the paste item's click
 * listener pastes at the page and point captured when the menu opened.
 */
package com.pspdfkit.internal.views.document

import android.graphics.PointF
import androidx.annotation.IntRange
import com.pspdfkit.R
import com.pspdfkit.callbacks.ToolbarItemListener
import com.pspdfkit.internal.PasteManager
import com.pspdfkit.internal.SelectionHandles
import com.pspdfkit.internal.TextSelectionSpecialModeHandler
import com.pspdfkit.internal.Utilities
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.PopupToolbar
import com.pspdfkit.ui.toolbar.textselection.TextSelectionMenuItem
import com.pspdfkit.ui.toolbar.textselection.TextSelectionToolbar
import java.util.concurrent.TimeUnit

/**
 * Handles the text selection toolbar and the toolbar for pasting annotations.
 */
internal class TextSelectionPasteController(private val fragment: PdfFragment) : SelectionHandles.Listener {
    /**
     * Pending delayed re-show task. It is disposed before a new one is scheduled and in
     * dismissToolbar, so at most one is pending.
     */
    private var hideDisposable: io.reactivex.disposables.Disposable? = null
    private var selectionListener: ToolbarItemListener? = null
    /**
     * Built on first use and holds only the paste item, so its click listener checks just that one
     * id.
     */
    private val pasteToolbar: PopupToolbar by lazy {
        PopupToolbar(fragment).apply {
            setMenuItems(listOf(
                TextSelectionMenuItem(
                    R.id.pspdf__text_selection_toolbar_item_paste_annotation,
                    R.string.pspdf__paste
                )
            ))
        }
    }
    /**
     * Updated only while a selection toolbar exists. setSpecialModeHandler shows that toolbar only
     * when this is NO_DRAG, so it never appears under a moving handle.
     */
    private var dragStatus = SelectionHandles.DragStatus.NO_DRAG
    private var currentToolbar: PopupToolbar? = null

    /**
     * Null when the configuration disables the text selection toolbar, so every ?. call on it,
     * including the drag and special-mode paths, does nothing.
     */
    private val selectionToolbar by lazy {
        if (fragment.configuration.isTextSelectionToolbarEnabled()) TextSelectionToolbar(fragment) else null
    }

    override fun onHandleDragStatusChanged(handleDragStatus: SelectionHandles.DragStatus) {
        selectionToolbar?.apply {
            // Any status other than the two drag directions counts as the drag ending. The toolbar
            // scrolls back to the selection and the stored status resets to NO_DRAG.
            dragStatus = when (handleDragStatus) {
                SelectionHandles.DragStatus.DRAGGING_LEFT -> {
                    dismiss()
                    SelectionHandles.DragStatus.DRAGGING_LEFT
                }
                SelectionHandles.DragStatus.DRAGGING_RIGHT -> {
                    dismiss()
                    SelectionHandles.DragStatus.DRAGGING_RIGHT
                }
                else -> {
                    scrollToSelection()
                    SelectionHandles.DragStatus.NO_DRAG
                }
            }
        }
    }

    /** Shows the current toolbar again after a short delay.  */
    fun scheduleToolbarHide() {
        // Cancels an earlier pending task, so repeated calls restart the 150 ms wait instead of
        // stacking.
        Utilities.safelyDispose(hideDisposable)
        hideDisposable = io.reactivex.Completable.fromAction {
            currentToolbar?.apply {
                // The selection toolbar is repositioned by scrolling to the selection; any other
                // toolbar calls showAgain.
                when (this) {
                    is TextSelectionToolbar -> scrollToSelection()
                    else -> showAgain()
                }
            }
        }.delaySubscription(
            150,
            TimeUnit.MILLISECONDS,
            io.reactivex.android.schedulers.AndroidSchedulers.mainThread()
        ).subscribe()
    }

    fun dismissToolbar() {
        Utilities.safelyDispose(hideDisposable)
        currentToolbar?.apply {
            dismiss()
            // Only the paste toolbar is forgotten. A dismissed selection toolbar stays current, so
            // a later scheduleToolbarHide can restore it.
            if (this == pasteToolbar) {
                currentToolbar = null
            }
        }
    }

    fun setSpecialModeHandler(textSelectionSpecialModeHandler: TextSelectionSpecialModeHandler) {
        selectionToolbar?.let {
            it.populateMenuItems(textSelectionSpecialModeHandler)
            // The listener is told about the selection toolbar before it is shown.
            selectionListener?.onToolbarItemSelected(it)
            currentToolbar?.dismiss()
            if (dragStatus == SelectionHandles.DragStatus.NO_DRAG) {
                it.scrollToSelection()
                currentToolbar = it
            }
        }
    }

    fun setSelectionListener(listener: ToolbarItemListener?) {
        selectionListener = listener
    }

    fun showPasteMenu(@IntRange(from = 0) pageIndex: Int, x: Float, y: Float) {
        val internalDocumentView = fragment.internal
        val pasteManager = internalDocumentView.pasteManager
        // All three conditions must hold; otherwise nothing happens and any current toolbar stays
        // up.
        if (pasteManager != null && pasteManager.canPaste() && fragment.configuration.isCopyPasteEnabled()) {
            // A new listener per call carries this call's page and coordinates.
            val itemListener = PasteItemClickListener(pasteManager, this, x, y, pageIndex)
            pasteToolbar.setOnItemClickedListener(itemListener)
            // Dismiss all other toolbars.
            currentToolbar?.dismiss()
            pasteToolbar.show(pageIndex, x, y)
            currentToolbar = pasteToolbar
        }
    }

    fun hideToolbar() {
        // Also clears the reference for either toolbar, so a pending delayed task finds nothing to
        // re-show.
        currentToolbar?.dismiss()
        currentToolbar = null
    }

    /**
     * A click listener that initiates the pasting of an annotation and dismisses the toolbar.
     */
    private class PasteItemClickListener(
        private val pasteManager: PasteManager,
        private val controller: TextSelectionPasteController,
        private val x: Float,
        private val y: Float,
        private val page: Int
    ) :
        PopupToolbar.OnItemClickedListener {
        override fun onItemClicked(popupToolbarMenuItem: TextSelectionMenuItem): Boolean {
            if (popupToolbarMenuItem.itemId == R.id.pspdf__text_selection_toolbar_item_paste_annotation) {
                // Checked again at click time, since the paste state may have changed after the
                // menu opened.
                if (pasteManager.canPaste()) {
                    val point = PointF(x, y)
                    pasteManager.paste(page, point).subscribe()
                }
                controller.pasteToolbar.dismiss()
            }
            // Reports the click as handled for every item, whatever its id.
            return true
        }
    }
}
