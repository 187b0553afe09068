/*
 * Keeps only an item's id, position, selectability and submenu list with its default choice; the
 * context, icon, title and paddings given to createSingleItem are dropped, so no view or drawable
 * is built, and the open-submenu-on-click flag is stored but nothing here reads it.
 */
package com.pspdfkit.ui.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/*
 * Stand-in for the PDF kit's contextual toolbar menu item (a button of the kit's renderer UI, the
 * ContextualToolbar, which is not rebuilt): holds only what the kit's toolbar grouping and
 * arrangement classes read and set; it draws nothing.
 */
public class ContextualToolbarMenuItem {

    public enum Position {
        START,
        END
    }

    @IdRes
    private final int id;
    @NonNull
    private Position position;
    @Nullable
    private List<ContextualToolbarMenuItem> subMenuItems;
    @Nullable
    private ContextualToolbarMenuItem defaultSelectedMenuItem;
    private boolean openSubmenuOnClick = true;
    private boolean selectable;
    private final boolean defaultSelectable;

    private ContextualToolbarMenuItem(@IdRes int id, @NonNull Position position, boolean selectable) {
        this.id = id;
        this.position = position;
        this.selectable = selectable;
        this.defaultSelectable = selectable;
    }

    @NonNull
    public static ContextualToolbarMenuItem createSingleItem(@NonNull Context context, @IdRes int id, @NonNull Drawable icon,
            @NonNull String title, int horizontalPadding, int verticalPadding, @NonNull Position position, boolean selectable) {
        return new ContextualToolbarMenuItem(id, position, selectable);
    }

    @NonNull
    public static ContextualToolbarMenuItem createGroupItem(@IdRes int id, @NonNull Position position, boolean selectable,
            @NonNull List<ContextualToolbarMenuItem> subMenuItems, @Nullable ContextualToolbarMenuItem defaultSelectedMenuItem) {
        ContextualToolbarMenuItem item = new ContextualToolbarMenuItem(id, position, selectable);
        item.setSubMenuItems(subMenuItems, defaultSelectedMenuItem);
        return item;
    }

    @IdRes
    public int getId() {
        return id;
    }

    @NonNull
    public Position getPosition() {
        return position;
    }

    @Nullable
    public List<ContextualToolbarMenuItem> getSubMenuItems() {
        return subMenuItems;
    }

    public void setSubMenuItems(@NonNull List<ContextualToolbarMenuItem> subMenuItems, @Nullable ContextualToolbarMenuItem defaultSelectedMenuItem) {
        this.subMenuItems = subMenuItems;
        this.defaultSelectedMenuItem = defaultSelectedMenuItem;
    }

    @Nullable
    public ContextualToolbarMenuItem getDefaultSelectedMenuItem() {
        return defaultSelectedMenuItem;
    }

    public void setOpenSubmenuOnClick(boolean openSubmenuOnClick) {
        this.openSubmenuOnClick = openSubmenuOnClick;
    }

    public boolean isPromotable() {
        return false;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isDefaultSelectable() {
        return defaultSelectable;
    }
}
