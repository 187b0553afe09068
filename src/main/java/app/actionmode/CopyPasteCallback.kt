package app.actionmode

import android.os.Build
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import app.contract.CopyPasteManager

/**
 * A wrapper for ActionMode.Callback handling Action mode(i.e Cut | Copy | Paste).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class CopyPasteCallback(
    private val mCopyPasteManager: CopyPasteManager?,
    // Original callback to which callback calls are delegated to
    val callback: ActionMode.Callback
) : ActionMode.Callback {
    /**
     * Implementation of onActionItemClicked delegated to original callback; this callback always returns false.
     *
     * @see ActionMode.Callback.onActionItemClicked
     */
    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        callback.onActionItemClicked(actionMode, menuItem)
        return false
    }

    /**
     * Implementation of onCreateActionMode delegated to original callback, and method will always return true from this
     * callback.
     *
     * @see ActionMode.Callback.onCreateActionMode
     */
    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        // True is returned even if the wrapped callback declines, so the action mode is always
        // created and can then be filtered.
        callback.onCreateActionMode(actionMode, menu)
        return true
    }

    /**
     * Implementation of onDestroyActionMode method delegated to original callback.
     *
     * @see ActionMode.Callback.onDestroyActionMode
     */
    override fun onDestroyActionMode(actionMode: ActionMode) {
        callback.onDestroyActionMode(actionMode)
    }

    /**
     * Delegates to the original callback, filters the menu and returns false.
     *
     * @see ActionMode.Callback.onPrepareActionMode
     */
    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        callback.onPrepareActionMode(actionMode, menu)

        // Filters menu items based on isCopyAllowed and isPasteIntoAllowed
        filterMenuItems(menu)
        // False tells the framework the menu was not updated, even though items may have been
        // removed above.
        return false
    }

    /**
     * This method will remove menu items based on result of CopyPasteManager's isCopyAllowed or isPasteIntoAllowed
     * methods call.
     *
     * @param menu    which will be shown to user.
     *
     * @see MenuFilterCallback.filterMenu
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun filterMenuItems(menu: Menu) {
        //No need to process if CopyPasteManager is null
        if (mCopyPasteManager == null) {
            // Without a manager there is no policy to apply, so the menu is left exactly as the
            // wrapped callback built it.
            return
        }

        //Returning back if all operations are allowed
        if (mCopyPasteManager.isCopyAllowed && mCopyPasteManager.isPasteIntoAllowed) {
            return
        }

        //Remove menu items that are not in the allowed set
        var menuSize = menu.size()
        // Cut, copy, paste and select all always survive here. Removing cut or copy when copy is
        // disallowed is left to the manager or menu owner.
        val allowedMenuIds = hashSetOf(cutId, copyId, pasteId, selectAllId)
        // Share text is only kept when copying is allowed, because sharing selected text would
        // otherwise leak it. The id exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mCopyPasteManager.isCopyAllowed) {
            allowedMenuIds.add(android.R.id.shareText)
        }
        var i = 0
        // The size is read once and adjusted by hand because removal shrinks the menu. For
        // example, with 4 items and item 1 removed, the loop re-checks index 1 against a size of
        // 3.
        while (i < menuSize) {
            if (!allowedMenuIds.contains(menu.getItem(i).itemId)) {
                menu.removeItem(menu.getItem(i).itemId)
                // Following items shift down by one after a removal
                menuSize--
                i--
            }
            i++
        }
    }

    companion object {
        private var cutId: Int = android.R.id.cut
        private var copyId: Int = android.R.id.copy
        private var pasteId: Int = android.R.id.paste
        private var selectAllId: Int = android.R.id.selectAll
    }
}
