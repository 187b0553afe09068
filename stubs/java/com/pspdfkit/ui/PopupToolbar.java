// Stand-in for the PDF kit's popup toolbar over the page (its renderer UI, not rebuilt): keeps its items; shows nothing.
package com.pspdfkit.ui;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.ui.toolbar.textselection.TextSelectionMenuItem;

import java.util.ArrayList;
import java.util.List;

public class PopupToolbar {

    @NonNull protected final PdfFragment fragment;
    @NonNull private final List<TextSelectionMenuItem> menuItems = new ArrayList<>();
    @Nullable private OnItemClickedListener onItemClickedListener;

    public PopupToolbar(@NonNull PdfFragment fragment) {
        this.fragment = fragment;
    }

    public void dismiss() {
    }

    /** The id of the toolbar's view. */
    @IdRes
    public int getViewId() {
        return View.NO_ID;
    }

    /** Handles a click on an item; returns whether it was handled. */
    public boolean onItemClicked(@NonNull TextSelectionMenuItem menuItem) {
        return false;
    }

    public void setMenuItems(@NonNull List<TextSelectionMenuItem> menuItems) {
        this.menuItems.clear();
        this.menuItems.addAll(menuItems);
    }

    /** Shows the toolbar at the point of the page. */
    public void show(@IntRange(from = 0) int pageIndex, float pdfX, float pdfY) {
    }

    public void setOnItemClickedListener(@Nullable OnItemClickedListener listener) {
        onItemClickedListener = listener;
    }

    /** Shows the toolbar again where it was last shown. */
    public void showAgain() {
    }

    /** Told when an item of the toolbar is clicked; returns whether it handled the click. */
    public interface OnItemClickedListener {
        boolean onItemClicked(@NonNull TextSelectionMenuItem menuItem);
    }
}
