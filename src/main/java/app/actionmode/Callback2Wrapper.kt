package app.actionmode

import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.annotation.RequiresApi

/**
 * Copy Paste Callback helps in filtering the menu based in [CopyPasteManager.isCopyAllowed] and [CopyPasteManager.isPasteIntoAllowed]
 * before using native api to create and prepare [android.view.ActionMode.Callback2]*/
@RequiresApi(23)
internal class Callback2Wrapper(private val awCustomCallback: CopyPasteCallback) :
    ActionMode.Callback2() {
    /**
     * The call is forwarded to the original callback when it supports content rects, so the
     * floating toolbar stays positioned where that callback wants it.
     */
    override fun onGetContentRect(mode: ActionMode?, view: View?, outRect: Rect?) {
        //Delegate impl if wrapped callback is proper Callback2
        val wrappedCallback = awCustomCallback.callback
        if (wrappedCallback is ActionMode.Callback2) {
            wrappedCallback.onGetContentRect(mode, view, outRect)
        } else {
            super.onGetContentRect(mode, view, outRect)
        }
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        // The result from the wrapped callback is dropped and false is always returned, matching
        // CopyPasteCallback.
        awCustomCallback.onActionItemClicked(mode, item)
        return false
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        awCustomCallback.onCreateActionMode(mode, menu)
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        awCustomCallback.onDestroyActionMode(mode)
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        awCustomCallback.onPrepareActionMode(mode, menu)
        // Unlike CopyPasteCallback, this reports that the menu changed, so the framework refreshes
        // the menu after filtering.
        return true
    }
}
