/*
 * Defines five fixed layouts of the same 11 annotation editing action ids, ranging from four
 * grouped entries to one entry per action. Each list is filled once during class initialisation.
 * EditingToolbarProvider returns these lists directly by toolbar size, so they are shared and any
 * mutation reaches every caller. Going up in size, groups break apart step by step: first delete
 * leaves the edit_share group, then edit, then note and share, and the largest list splits
 * everything. Every list holds each of the 11 ids exactly once, so adding an action means editing
 * all five.
 */
package com.pspdfkit.ui.toolbar.grouping;

import com.pspdfkit.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class EditingToolbarGroups {
    /**
     * Assigned in the static block below. The other four lists are created in their declarations,
     * which run first because static initialisation follows textual order.
     */
    public static final List<MenuGroup> fourItemGroups;
    public static final List<MenuGroup> fiveItemGroups = new ArrayList(5);
    public static final List<MenuGroup> sixItemGroups = new ArrayList(6);
    public static final List<MenuGroup> sevenItemGroups = new ArrayList(7);
    /**
     * Ends with 11 single-action entries; the constructor argument is only a starting capacity,
     * and the list grows past it.
     */
    public static final List<MenuGroup> nineItemGroups = new ArrayList(9);

    static {
        ArrayList arrayList = new ArrayList(4);
        fourItemGroups = arrayList;
        // Four-entry layout: copy/cut, an inspector group of picker, play and record, undo/redo,
        // and an edit_share group of delete, note, edit and share, so 2 + 3 + 2 + 4 = 11 ids.
        arrayList.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_copy_cut, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_copy, ViewIds.pspdf__annotation_editing_toolbar_item_cut}));
        arrayList.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_inspector, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_picker, ViewIds.pspdf__annotation_editing_toolbar_item_play, ViewIds.pspdf__annotation_editing_toolbar_item_record}));
        arrayList.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_undo_redo, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_undo, ViewIds.pspdf__annotation_editing_toolbar_item_redo}));
        arrayList.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_edit_share, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_delete, ViewIds.pspdf__annotation_editing_toolbar_item_annotation_note, ViewIds.pspdf__annotation_editing_toolbar_item_edit, ViewIds.pspdf__annotation_editing_toolbar_item_share}));
        // Five-entry layout: edit_share moves ahead of undo/redo and loses delete, which becomes
        // its own last entry, so 2 + 3 + 3 + 2 + 1 = 11.
        fiveItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_copy_cut, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_copy, ViewIds.pspdf__annotation_editing_toolbar_item_cut}));
        fiveItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_inspector, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_picker, ViewIds.pspdf__annotation_editing_toolbar_item_play, ViewIds.pspdf__annotation_editing_toolbar_item_record}));
        fiveItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_edit_share, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_annotation_note, ViewIds.pspdf__annotation_editing_toolbar_item_edit, ViewIds.pspdf__annotation_editing_toolbar_item_share}));
        fiveItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_undo_redo, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_undo, ViewIds.pspdf__annotation_editing_toolbar_item_redo}));
        fiveItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_delete));
        // Six-entry layout: edit is pulled out as a single third entry, and edit_share keeps only
        // note and share after undo/redo, so 2 + 3 + 1 + 2 + 2 + 1 = 11.
        sixItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_copy_cut, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_copy, ViewIds.pspdf__annotation_editing_toolbar_item_cut}));
        sixItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_inspector, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_picker, ViewIds.pspdf__annotation_editing_toolbar_item_play, ViewIds.pspdf__annotation_editing_toolbar_item_record}));
        sixItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_edit));
        sixItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_undo_redo, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_undo, ViewIds.pspdf__annotation_editing_toolbar_item_redo}));
        sixItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_edit_share, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_annotation_note, ViewIds.pspdf__annotation_editing_toolbar_item_share}));
        sixItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_delete));
        // Seven-entry layout: the edit_share group is gone, with note and edit as single entries
        // before undo/redo and share after it. Copy/cut and inspector stay grouped, so 2 + 3 + 1 +
        // 1 + 2 + 1 + 1 = 11.
        sevenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_copy_cut, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_copy, ViewIds.pspdf__annotation_editing_toolbar_item_cut}));
        sevenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_inspector, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_picker, ViewIds.pspdf__annotation_editing_toolbar_item_play, ViewIds.pspdf__annotation_editing_toolbar_item_record}));
        sevenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_annotation_note));
        sevenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_edit));
        sevenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_group_undo_redo, new int[]{ViewIds.pspdf__annotation_editing_toolbar_item_undo, ViewIds.pspdf__annotation_editing_toolbar_item_redo}));
        sevenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_share));
        sevenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_delete));
        // Largest layout: every action is its own entry, in the same order as the seven-entry list
        // with its groups flattened.
        nineItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_copy));
        nineItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_cut));
        nineItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_picker));
        nineItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_play));
        nineItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_record));
        nineItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_annotation_note));
        nineItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_edit));
        nineItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_undo));
        nineItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_redo));
        nineItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_share));
        nineItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_editing_toolbar_item_delete));
    }
}
