/*
 * Fits a list of contextual toolbar menu items to the number of slots the toolbar offers.
 * arrangeMenuItems compares the list size to the limit. When there is room, it lifts promotable
 * submenu entries into the root. When there are too many items, it folds the trailing items into
 * one group behind a "more" button. After either step, any group left with exactly one entry is
 * replaced by that entry.
 */
package com.pspdfkit.ui.toolbar.arrangement;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.annotation.UiThread;
import androidx.appcompat.content.res.AppCompatResources;

import com.pspdfkit.R;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.ToolbarItemDimensions;
import com.pspdfkit.ui.toolbar.ContextualToolbarMenuItem;

import java.util.ArrayList;
import java.util.List;

public class DefaultMenuItemArranger implements MenuItemArranger {

    /**
     * Paddings in pixels, read once from ToolbarItemDimensions in the constructor, and used here
     * for the single item that acts as the "more" button.
     */
    @Px
    protected int itemHorizontalPadding;
    @Px
    protected int itemVerticalPadding;
    @NonNull
    private final ToolbarItemDimensions dimensions;
    @NonNull
    protected Context context;

    public DefaultMenuItemArranger(@NonNull Context context) {
        Preconditions.requireArgumentNotNull(context, "context");
        this.context = context;
        dimensions = new ToolbarItemDimensions(context);
        itemHorizontalPadding = dimensions.getItemHorizontalPadding();
        itemVerticalPadding = dimensions.getItemVerticalPadding();
    }

    /**
     * Folds items into a trailing group so the result holds numberOfItemsToCollapse fewer items.
     * One extra item beyond the count is moved because the "more" button itself takes a slot. For
     * example, with 7 items and a limit of 5, n is 2, so the last three items move into the group
     * and the result is the first four items plus the "more" button, five in all.
     */
    @NonNull
    @UiThread
    private List<ContextualToolbarMenuItem> collapseExtraItemsIntoMore(@NonNull List<ContextualToolbarMenuItem> items, @IntRange(from = 1) int numberOfItemsToCollapse) {
        if (items.isEmpty() || numberOfItemsToCollapse <= 0) {
            return items;
        }

        List<ContextualToolbarMenuItem> newDefaultMenuItems = new ArrayList<>();
        List<ContextualToolbarMenuItem> moreItems = new ArrayList<>(numberOfItemsToCollapse);

        // Add the last n + 1 items to the "more" menu.
        for (int i = 0; i < numberOfItemsToCollapse + 1; i++) {
            // Walks backwards from the end, so the group lists the moved items in the reverse of
            // their toolbar order.
            moreItems.add(items.get(items.size() - i - 1));
        }

        // The "more" items shouldn't be empty, but better be safe.
        if (moreItems.isEmpty()) {
            newDefaultMenuItems.addAll(items);
            return newDefaultMenuItems;
        }

        final Drawable moreIcon = AppCompatResources.getDrawable(context, R.drawable.pspdf__ic_more_horizontal);
        if (moreIcon == null) {
            return newDefaultMenuItems;
        }

        final ContextualToolbarMenuItem moreMenuItem =
                ContextualToolbarMenuItem.createGroupItem(
                        R.id.pspdf__toolbar_more_items,
                        ContextualToolbarMenuItem.Position.END,
                        false,
                        moreItems,
                        ContextualToolbarMenuItem.createSingleItem(
                                context,
                                R.id.pspdf__document_editing_toolbar_group_more,
                                moreIcon,
                                Preconditions.getString(context, R.string.pspdf__more_options, null),
                                itemHorizontalPadding,
                                itemVerticalPadding,
                                ContextualToolbarMenuItem.Position.END,
                                false));

        // Add all the items that are NOT part of the "more" menu.
        for (ContextualToolbarMenuItem item : items) {
            // Membership is tested with contains, so any item equal to a moved one is also left
            // out of the root.
            if (!moreItems.contains(item)) {
                newDefaultMenuItems.add(item);
            }
        }

        // Add the "more" menu.
        newDefaultMenuItems.add(moreMenuItem);

        return newDefaultMenuItems;
    }

    /**
     * Fills up to maxMenuItems free slots by lifting promotable entries out of submenus, in list
     * order, and rewrites each group's submenu in place to hold what is left. For example, with 2
     * free slots and a group whose submenu is x, y, z, all promotable, x and y move to the root
     * and the group keeps z.
     */
    @NonNull
    private List<ContextualToolbarMenuItem> promoteSubMenuItems(@NonNull List<ContextualToolbarMenuItem> items, @IntRange(from = 1) int maxMenuItems) {
        List<ContextualToolbarMenuItem> result = new ArrayList<>(items.size());
        for (ContextualToolbarMenuItem menuItem : items) {
            List<ContextualToolbarMenuItem> subMenuItems = menuItem.getSubMenuItems();
            if (subMenuItems == null || maxMenuItems <= 0) {
                result.add(menuItem);
            } else {
                // Promotable submenu items move to the root while space remains; the rest stay in the submenu.
                List<ContextualToolbarMenuItem> remainingMenuItems = new ArrayList<>(subMenuItems.size());
                for (ContextualToolbarMenuItem subItem : subMenuItems) {
                    if (subItem.isPromotable() && maxMenuItems > 0) {
                        result.add(subItem);
                        maxMenuItems--;
                    } else {
                        remainingMenuItems.add(subItem);
                    }
                }
                // A group whose entries were all promoted is dropped from the result.
                if (!remainingMenuItems.isEmpty()) {

                    // A default item that was promoted can no longer be the submenu's default item.
                    ContextualToolbarMenuItem defaultItem = menuItem.getDefaultSelectedMenuItem();
                    if (defaultItem == null || remainingMenuItems.contains(defaultItem)) {
                        menuItem.setSubMenuItems(remainingMenuItems, defaultItem);
                    } else {
                        menuItem.setSubMenuItems(remainingMenuItems, null);
                    }

                    result.add(menuItem);
                }
            }
        }
        return result;
    }

    /**
     * When the size already equals the limit, neither step runs, so the caller's own list is
     * changed by the unwrapping loop below and returned.
     */
    @NonNull
    @Override
    public List<ContextualToolbarMenuItem> arrangeMenuItems(@NonNull List<ContextualToolbarMenuItem> items, @IntRange(from = 4) int maxMenuItems) {

        // Promote submenu items to the root if there is space left,
        // or collapse the extra items into a "more" menu if there are too many.
        if (items.size() != maxMenuItems) {
            if (items.size() < maxMenuItems) {
                items = promoteSubMenuItems(items, maxMenuItems - items.size());
            } else {
                items = collapseExtraItemsIntoMore(items, items.size() - maxMenuItems);
            }

        }

        // Move single item groups back to root.
        for (ContextualToolbarMenuItem menuItem : items) {
            List<ContextualToolbarMenuItem> subMenu = menuItem.getSubMenuItems();
            if (subMenu != null && subMenu.size() == 1) {
                ContextualToolbarMenuItem firstSubItem = subMenu.get(0);
                // Selectability is reset to the entry's default before the entry stands alone in
                // the root.
                firstSubItem.setSelectable(firstSubItem.isDefaultSelectable());
                // set replaces an element without changing the list size, so iterating the same
                // list stays valid; indexOf targets the first equal item.
                items.set(items.indexOf(menuItem), firstSubItem);
            }
        }

        return items;
    }

    /**
     * Returns whether this arranger lays out the annotation creation toolbar.
     */
    public boolean isCreationLayout() {
        // Returns false here; a subclass that lays out the creation toolbar can override it.
        return false;
    }

    @Override
    public boolean isCollapsible() {
        // This arranger reports that it is not collapsible.
        return false;
    }
}
