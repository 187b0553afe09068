package app.actionmode

import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextHolder

/**
 * Menu filter callback filters menu items from Context Menu | Action Mode | Popup Menu,
 * keeping only the copy, cut, paste and select all items.
 * */
@RequiresApi(23)
class MenuFilterCallback internal constructor(private val callback: ActionMode.Callback) :
    ActionMode.Callback2() {
    /**
     * This holds the localized titles of the allowed items. Matching is by title, not by item id.
     */
    private var allowedTitles: HashSet<String>? = null

    init {
        // The titles are read once at construction, so a later locale change is not reflected
        // until a new instance is built.
        populateAllowedTitles()
    }

    /**
     * Populates the allowedTitles hashset with default label used for copy | cut | paste | select all.
     * Uses default android theme available titles for android operation.
     */
    private fun populateAllowedTitles() {
        // This needs an initialized SDK context; construction reads its context to resolve the
        // string resources.
        val sdkContext: SDKContext = SDKContextHolder.getInstance()
        val context = sdkContext.context
        if (allowedTitles == null) {
            allowedTitles = HashSet()
        } else {
            allowedTitles!!.clear()
        }
        // These are platform strings, so items from apps that label copy, cut, paste or select all
        // differently are removed.
        allowedTitles!!.add(context.getString(labelId))
        allowedTitles!!.add(context.getString(cutLabel))
        allowedTitles!!.add(context.getString(pasteLabel))
        allowedTitles!!.add(context.getString(selectAllLabel))
    }

    //Filters the menu options
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun filterMenu(menu: Menu) {
        var size: Int = menu.size()
        var index = 0
        while (index < size) {
            val item: MenuItem = menu.getItem(index)
            // An item whose title is null, or differs only in case or wording, is not in the set
            // and is removed.
            if (!allowedTitles!!.contains(item.title)) {
                menu.removeItem(item.itemId)
                // Stepping back keeps the same index for the item that shifted into the removed
                // slot. For example, with 3 items and index 0 removed, the next check is the old
                // item 1, now at 0.
                size--
                index--
            }
            ++index
        }
    }

    /**
     * Implementation of onActionItemClicked delegated to original callback; this callback always returns false.
     *
     * @see ActionMode.Callback.onActionItemClicked
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        callback.onActionItemClicked(mode, item)
        return false
    }

    /**
     * @see ActionMode.Callback.onCreateActionMode
     * Implementation of onCreateActionMode delegated to original callback, and method will always return true from this
     * callback.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        callback.onCreateActionMode(mode, menu)
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        callback.onDestroyActionMode(mode)
    }

    /**
     * onPrepareActionMode method delegated to wrapped ActionMode callback, then the menu is filtered
     * and true is returned.
     *
     * @see ActionMode.Callback.onPrepareActionMode
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        callback.onPrepareActionMode(mode, menu)
        // Filtering runs after the wrapped callback has prepared the menu, so items it adds are
        // filtered too.
        filterMenu(menu)
        // True makes the framework show the filtered menu, even if the wrapped callback reported
        // no change.
        return true
    }

    /**
     * If the callback is a Callback2 instance, it will delegate to its onGetContentRect method, otherwise the default
     * Callback2 behavior will be used.
     */
    override fun onGetContentRect(mode: ActionMode?, view: View?, outRect: Rect?) {
        val wrappedCallback = callback
        if (wrappedCallback is ActionMode.Callback2) {
            wrappedCallback.onGetContentRect(mode, view, outRect)
        } else {
            super.onGetContentRect(mode, view, outRect)
        }
    }

    companion object {
        private var labelId = android.R.string.copy
        private var cutLabel = android.R.string.cut
        private var pasteLabel = android.R.string.paste
        private var selectAllLabel = android.R.string.selectAll
    }
}
