/*
 * Builds four fixed toolbar layouts for document editing as lists of MenuGroup, each naming the
 * same eight item ids in the same order: remove, duplicate, rotate, import, export, undo, redo,
 * then done. The layouts differ only in how many of the middle items sit inside the group_more
 * entry, from five in primaryGroups down to none in compactGroups, where every item stands alone.
 * A GroupedMenuLayout subclass can return one of these lists from buildGroups so that
 * arrangeMenuItems resolves the ids to real menu items.
 */
package com.pspdfkit.ui.toolbar.grouping;

import com.pspdfkit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Document editing toolbar layouts, from the most grouped one to the fully expanded one.
 */
public class DocumentEditingPresets {
    /**
     * Four top-level entries: remove, duplicate, a more group holding rotate, import, export, undo
     * and redo, and done.
     */
    public static final List<MenuGroup> primaryGroups;
    public static final List<MenuGroup> secondaryGroups;
    public static final List<MenuGroup> tertiaryGroups;
    /**
     * Eight top-level entries with no group at all; done stays last here as in every layout.
     */
    public static final List<MenuGroup> compactGroups;

    static {
        // Each list is assigned to its public field before being filled, all inside this static
        // initializer, so the lists are complete by the time the class can be used from outside.
        ArrayList primary = new ArrayList(4);
        primaryGroups = primary;
        ArrayList secondary = new ArrayList(5);
        secondaryGroups = secondary;
        ArrayList tertiary = new ArrayList(6);
        tertiaryGroups = tertiary;
        ArrayList compact = new ArrayList(7);
        compactGroups = compact;
        primary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_remove_pages));
        primary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_duplicate_pages));
        // group_more is one of the ids MenuGroup accepts for a group with sub items, so this
        // constructor keeps the id and logs nothing.
        primary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_group_more, new int[]{R.id.pspdf__document_editing_toolbar_item_rotate_pages, R.id.pspdf__document_editing_toolbar_item_import_document, R.id.pspdf__document_editing_toolbar_item_export_pages, R.id.pspdf__document_editing_toolbar_item_undo, R.id.pspdf__document_editing_toolbar_item_redo}));
        primary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_done));
        secondary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_remove_pages));
        secondary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_duplicate_pages));
        secondary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_rotate_pages));
        // Compared with primaryGroups, rotate moves out of the group; tertiaryGroups then also
        // moves import out, leaving export, undo and redo grouped.
        secondary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_group_more, new int[]{R.id.pspdf__document_editing_toolbar_item_import_document, R.id.pspdf__document_editing_toolbar_item_export_pages, R.id.pspdf__document_editing_toolbar_item_undo, R.id.pspdf__document_editing_toolbar_item_redo}));
        secondary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_done));
        tertiary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_remove_pages));
        tertiary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_duplicate_pages));
        tertiary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_rotate_pages));
        tertiary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_import_document));
        tertiary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_group_more, new int[]{R.id.pspdf__document_editing_toolbar_item_export_pages, R.id.pspdf__document_editing_toolbar_item_undo, R.id.pspdf__document_editing_toolbar_item_redo}));
        tertiary.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_done));
        compact.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_remove_pages));
        compact.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_duplicate_pages));
        compact.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_rotate_pages));
        compact.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_import_document));
        compact.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_export_pages));
        compact.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_undo));
        compact.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_redo));
        compact.add(new MenuGroup(R.id.pspdf__document_editing_toolbar_item_done));
    }
}
