/*
 * Rearranges a toolbar's menu items according to a list of MenuGroup entries supplied by a
 * subclass, then hands the result to DefaultMenuItemArranger for final placement. arrangeMenuItems
 * asks buildGroups for the groups, resolves each id against the incoming items through
 * findItemById, and either adds a single item or wraps the found sub items in a group item,
 * reusing one from the input when it exists. Output order follows group order, and any incoming
 * item not named by a group is left out.
 */
package com.pspdfkit.ui.toolbar.grouping;

import android.content.Context;

import androidx.annotation.IdRes;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.ui.toolbar.ContextualToolbarMenuItem;
import com.pspdfkit.ui.toolbar.arrangement.DefaultMenuItemArranger;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupedMenuLayout extends DefaultMenuItemArranger {
    public GroupedMenuLayout(@NonNull Context context) {
        super(context);
    }

    /**
     * Returns the groups to lay out; the second argument is the number of available menu items.
     */
    @NonNull
    public abstract List<MenuGroup> buildGroups(@IntRange(from = 4) int i, int itemCount);

    /**
     * Looks for an item with the given id among the items and their direct sub menu items.
     */
    @Nullable
    private ContextualToolbarMenuItem findItemById(@NonNull List<ContextualToolbarMenuItem> list, @IdRes int i) {
        // The first match in list order wins, a top-level item being checked before its own sub
        // items; null means neither an item nor a direct sub item carries the id.
        for (ContextualToolbarMenuItem contextualToolbarMenuItem : list) {
            if (contextualToolbarMenuItem.getId() == i) {
                return contextualToolbarMenuItem;
            }
            List<ContextualToolbarMenuItem> subMenuItems = contextualToolbarMenuItem.getSubMenuItems();
            if (subMenuItems != null) {
                for (ContextualToolbarMenuItem subMenuItem : subMenuItems) {
                    if (subMenuItem.getId() == i) {
                        return subMenuItem;
                    }
                }
            }
        }
        return null;
    }

    @Override
    @NonNull
    public List<ContextualToolbarMenuItem> arrangeMenuItems(@NonNull List<ContextualToolbarMenuItem> list, @IntRange(from = 4) int i) {
        ArrayList arrayList;
        ContextualToolbarMenuItem contextualToolbarMenuItem;
        // i, which the annotation keeps at 4 or more, is passed unchanged both to buildGroups and
        // to the superclass.
        List<MenuGroup> buildGroups = buildGroups(i, list.size());
        ArrayList arrangedItems = new ArrayList(buildGroups.size());
        for (MenuGroup menuGroup : buildGroups) {
            // An entry without sub item ids is a single item; if no incoming item has its id it is
            // silently skipped.
            if (menuGroup.subItemIds == null) {
                ContextualToolbarMenuItem findItemById = findItemById(list, menuGroup.groupId);
                if (findItemById != null) {
                    arrangedItems.add(findItemById);
                }
            } else {
                ArrayList subItems = new ArrayList(menuGroup.subItemIds.length);
                for (int subItemId : menuGroup.subItemIds) {
                    ContextualToolbarMenuItem subItem = findItemById(list, subItemId);
                    if (subItem != null) {
                        subItems.add(subItem);
                    }
                }
                // A group whose sub items are all missing is dropped entirely rather than shown
                // empty; for example, with primaryGroups and an input lacking undo and redo, the
                // more group holds only rotate, import and export.
                if (!subItems.isEmpty()) {
                    ContextualToolbarMenuItem existingGroupItem = findItemById(list, menuGroup.groupId);
                    if (existingGroupItem == null) {
                        arrayList = subItems;
                        // A new group item takes its position and default item from the first
                        // found sub item, which for primaryGroups' more group is rotate when
                        // rotate is present; setOpenSubmenuOnClick(false) is applied only to group
                        // items created here.
                        ContextualToolbarMenuItem groupItem = ContextualToolbarMenuItem.createGroupItem(menuGroup.groupId, ((ContextualToolbarMenuItem) arrayList.get(0)).getPosition(), isCollapsible(), subItems, (ContextualToolbarMenuItem) arrayList.get(0));
                        groupItem.setOpenSubmenuOnClick(false);
                        contextualToolbarMenuItem = groupItem;
                    } else {
                        arrayList = subItems;
                        contextualToolbarMenuItem = existingGroupItem;
                        // An existing group item keeps its own default selected item, but its sub
                        // items are replaced by the ones resolved here, so the group's contents
                        // follow the MenuGroup definition.
                        contextualToolbarMenuItem.setSubMenuItems(subItems, existingGroupItem.getDefaultSelectedMenuItem());
                    }
                    arrangedItems.add(contextualToolbarMenuItem);
                }
            }
        }
        // The superclass receives only the arranged items, not the original list.
        return super.arrangeMenuItems(arrangedItems, i);
    }
}
