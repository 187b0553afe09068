/*
 * Holds six fixed layouts of the same 26 annotation creation tool ids as toolbar groups, one
 * layout for each toolbar size band. Each list is filled once during class initialisation.
 * CreationToolbarProvider then returns the list itself, chosen by how many items the toolbar has
 * room for. Small presets fold tools into a few multi-item groups, and larger presets split those
 * groups apart until allItemGroups gives every tool its own entry. Every list names each of the 26
 * ids exactly once, so a tool added or removed must change all six lists.
 */
package com.pspdfkit.ui.toolbar.grouping;

import com.pspdfkit.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance state; all presets are static lists shared by every caller.
 */
public class CreationToolbarGroups {
    /**
     * Declared without an initializer because the static block below creates and assigns it; the
     * other lists are created in their own declarations.
     */
    public static final List<MenuGroup> fourItemGroups;
    /**
     * The number in each field name is the count of top-level entries its list ends up with, and
     * the constructor argument is only a starting capacity. These lists are public and mutable,
     * and the provider hands out these same objects, so a change made through any of them is seen
     * by every later caller.
     */
    public static final List<MenuGroup> fiveItemGroups = new ArrayList(5);
    public static final List<MenuGroup> sixItemGroups = new ArrayList(6);
    public static final List<MenuGroup> eightItemGroups = new ArrayList(8);
    public static final List<MenuGroup> tenItemGroups = new ArrayList(10);
    /**
     * Ends with 26 single-tool entries, more than the starting capacity of 20; the ArrayList grows
     * as needed, so the number only sizes its first backing array.
     */
    public static final List<MenuGroup> allItemGroups = new ArrayList(20);

    static {
        // Static initializers and static blocks run in textual order, so the five lists declared
        // above already exist when this block starts adding to them.
        ArrayList arrayList = new ArrayList(4);
        // arrayList and fourItemGroups are one object, so the adds below fill the public field.
        fourItemGroups = arrayList;
        // Four-entry layout: markup takes 13 ids, highlight through sound, and drawing takes 10
        // including eraser. Picker stands alone beside an undo/redo pair, giving 13 + 10 + 1 + 2 =
        // 26 ids.
        arrayList.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_markup, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_highlight, ViewIds.pspdf__annotation_creation_toolbar_item_squiggly, ViewIds.pspdf__annotation_creation_toolbar_item_strikeout, ViewIds.pspdf__annotation_creation_toolbar_item_underline, ViewIds.pspdf__annotation_creation_toolbar_item_redaction, ViewIds.pspdf__annotation_creation_toolbar_item_note, ViewIds.pspdf__annotation_creation_toolbar_item_freetext, ViewIds.pspdf__annotation_creation_toolbar_item_freetext_callout, ViewIds.pspdf__annotation_creation_toolbar_item_signature, ViewIds.pspdf__annotation_creation_toolbar_item_image, ViewIds.pspdf__annotation_creation_toolbar_item_stamp, ViewIds.pspdf__annotation_creation_toolbar_item_camera, ViewIds.pspdf__annotation_creation_toolbar_item_sound}));
        arrayList.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_drawing, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_ink_pen, ViewIds.pspdf__annotation_creation_toolbar_item_ink_highlighter, ViewIds.pspdf__annotation_creation_toolbar_item_magic_ink, ViewIds.pspdf__annotation_creation_toolbar_item_line, ViewIds.pspdf__annotation_creation_toolbar_item_line_arrow, ViewIds.pspdf__annotation_creation_toolbar_item_square, ViewIds.pspdf__annotation_creation_toolbar_item_circle, ViewIds.pspdf__annotation_creation_toolbar_item_polygon, ViewIds.pspdf__annotation_creation_toolbar_item_polyline, ViewIds.pspdf__annotation_creation_toolbar_item_eraser}));
        // Built from a single id with no item array, unlike the grouped entries around it.
        arrayList.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_picker));
        arrayList.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_undo_redo, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_undo, ViewIds.pspdf__annotation_creation_toolbar_item_redo}));
        // Five-entry layout: markup shrinks to its five text markup ids, and a writing group takes
        // the other eight, note through sound. Drawing, picker and undo/redo stay as in the
        // four-entry list, so 5 + 8 + 10 + 1 + 2 = 26 ids.
        fiveItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_markup, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_highlight, ViewIds.pspdf__annotation_creation_toolbar_item_squiggly, ViewIds.pspdf__annotation_creation_toolbar_item_strikeout, ViewIds.pspdf__annotation_creation_toolbar_item_underline, ViewIds.pspdf__annotation_creation_toolbar_item_redaction}));
        fiveItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_writing, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_note, ViewIds.pspdf__annotation_creation_toolbar_item_freetext, ViewIds.pspdf__annotation_creation_toolbar_item_freetext_callout, ViewIds.pspdf__annotation_creation_toolbar_item_signature, ViewIds.pspdf__annotation_creation_toolbar_item_image, ViewIds.pspdf__annotation_creation_toolbar_item_stamp, ViewIds.pspdf__annotation_creation_toolbar_item_camera, ViewIds.pspdf__annotation_creation_toolbar_item_sound}));
        fiveItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_drawing, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_ink_pen, ViewIds.pspdf__annotation_creation_toolbar_item_ink_highlighter, ViewIds.pspdf__annotation_creation_toolbar_item_magic_ink, ViewIds.pspdf__annotation_creation_toolbar_item_line, ViewIds.pspdf__annotation_creation_toolbar_item_line_arrow, ViewIds.pspdf__annotation_creation_toolbar_item_square, ViewIds.pspdf__annotation_creation_toolbar_item_circle, ViewIds.pspdf__annotation_creation_toolbar_item_polygon, ViewIds.pspdf__annotation_creation_toolbar_item_polyline, ViewIds.pspdf__annotation_creation_toolbar_item_eraser}));
        fiveItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_picker));
        fiveItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_undo_redo, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_undo, ViewIds.pspdf__annotation_creation_toolbar_item_redo}));
        // Six-entry layout: writing keeps note, freetext, callout and signature. Image, stamp,
        // camera and sound move to a new multimedia group added fourth, so the counts become 5 + 4
        // + 10 + 4 + 1 + 2 = 26.
        sixItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_markup, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_highlight, ViewIds.pspdf__annotation_creation_toolbar_item_squiggly, ViewIds.pspdf__annotation_creation_toolbar_item_strikeout, ViewIds.pspdf__annotation_creation_toolbar_item_underline, ViewIds.pspdf__annotation_creation_toolbar_item_redaction}));
        sixItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_writing, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_note, ViewIds.pspdf__annotation_creation_toolbar_item_freetext, ViewIds.pspdf__annotation_creation_toolbar_item_freetext_callout, ViewIds.pspdf__annotation_creation_toolbar_item_signature}));
        sixItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_drawing, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_ink_pen, ViewIds.pspdf__annotation_creation_toolbar_item_ink_highlighter, ViewIds.pspdf__annotation_creation_toolbar_item_magic_ink, ViewIds.pspdf__annotation_creation_toolbar_item_line, ViewIds.pspdf__annotation_creation_toolbar_item_line_arrow, ViewIds.pspdf__annotation_creation_toolbar_item_square, ViewIds.pspdf__annotation_creation_toolbar_item_circle, ViewIds.pspdf__annotation_creation_toolbar_item_polygon, ViewIds.pspdf__annotation_creation_toolbar_item_polyline, ViewIds.pspdf__annotation_creation_toolbar_item_eraser}));
        sixItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_multimedia, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_image, ViewIds.pspdf__annotation_creation_toolbar_item_stamp, ViewIds.pspdf__annotation_creation_toolbar_item_camera, ViewIds.pspdf__annotation_creation_toolbar_item_sound}));
        sixItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_picker));
        sixItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_undo_redo, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_undo, ViewIds.pspdf__annotation_creation_toolbar_item_redo}));
        // Eight-entry layout repeats the six-entry markup, writing and multimedia groups, but
        // drawing drops the eraser and holds 9 ids.
        eightItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_markup, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_highlight, ViewIds.pspdf__annotation_creation_toolbar_item_squiggly, ViewIds.pspdf__annotation_creation_toolbar_item_strikeout, ViewIds.pspdf__annotation_creation_toolbar_item_underline, ViewIds.pspdf__annotation_creation_toolbar_item_redaction}));
        eightItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_writing, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_note, ViewIds.pspdf__annotation_creation_toolbar_item_freetext, ViewIds.pspdf__annotation_creation_toolbar_item_freetext_callout, ViewIds.pspdf__annotation_creation_toolbar_item_signature}));
        eightItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_drawing, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_ink_pen, ViewIds.pspdf__annotation_creation_toolbar_item_ink_highlighter, ViewIds.pspdf__annotation_creation_toolbar_item_magic_ink, ViewIds.pspdf__annotation_creation_toolbar_item_line, ViewIds.pspdf__annotation_creation_toolbar_item_line_arrow, ViewIds.pspdf__annotation_creation_toolbar_item_square, ViewIds.pspdf__annotation_creation_toolbar_item_circle, ViewIds.pspdf__annotation_creation_toolbar_item_polygon, ViewIds.pspdf__annotation_creation_toolbar_item_polyline}));
        eightItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_multimedia, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_image, ViewIds.pspdf__annotation_creation_toolbar_item_stamp, ViewIds.pspdf__annotation_creation_toolbar_item_camera, ViewIds.pspdf__annotation_creation_toolbar_item_sound}));
        // Eraser, taken out of the drawing group above, takes its own slot. So do undo and redo,
        // split out of their pair, giving 5 + 4 + 9 + 4 + 1 + 1 + 1 + 1 = 26.
        eightItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_eraser));
        eightItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_picker));
        eightItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_undo));
        eightItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_redo));
        // Ten-entry layout: unlike every smaller preset, freetext_callout sits in the markup group
        // here, making it six ids, and there is no writing group.
        tenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_markup, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_highlight, ViewIds.pspdf__annotation_creation_toolbar_item_squiggly, ViewIds.pspdf__annotation_creation_toolbar_item_strikeout, ViewIds.pspdf__annotation_creation_toolbar_item_underline, ViewIds.pspdf__annotation_creation_toolbar_item_redaction, ViewIds.pspdf__annotation_creation_toolbar_item_freetext_callout}));
        // Note, freetext and signature get one slot each, giving ten entries in all: 6 + 1 + 1 + 1
        // + 9 + 4 + 1 + 1 + 1 + 1 = 26.
        tenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_note));
        tenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_freetext));
        tenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_signature));
        tenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_drawing, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_ink_pen, ViewIds.pspdf__annotation_creation_toolbar_item_ink_highlighter, ViewIds.pspdf__annotation_creation_toolbar_item_magic_ink, ViewIds.pspdf__annotation_creation_toolbar_item_line, ViewIds.pspdf__annotation_creation_toolbar_item_line_arrow, ViewIds.pspdf__annotation_creation_toolbar_item_square, ViewIds.pspdf__annotation_creation_toolbar_item_circle, ViewIds.pspdf__annotation_creation_toolbar_item_polygon, ViewIds.pspdf__annotation_creation_toolbar_item_polyline}));
        tenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_group_multimedia, new int[]{ViewIds.pspdf__annotation_creation_toolbar_item_image, ViewIds.pspdf__annotation_creation_toolbar_item_stamp, ViewIds.pspdf__annotation_creation_toolbar_item_camera, ViewIds.pspdf__annotation_creation_toolbar_item_sound}));
        tenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_eraser));
        tenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_picker));
        tenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_undo));
        tenItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_redo));
        // All-items layout: each of the 26 ids is its own entry, in the same order as the
        // eight-entry preset with its groups flattened.
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_highlight));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_squiggly));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_strikeout));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_underline));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_redaction));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_note));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_freetext));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_freetext_callout));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_signature));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_ink_pen));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_ink_highlighter));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_magic_ink));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_line));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_line_arrow));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_square));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_circle));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_polygon));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_polyline));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_image));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_stamp));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_camera));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_sound));
        // Eraser, picker, undo and redo close the eight-entry, ten-entry and all-items lists in
        // this same order.
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_eraser));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_picker));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_undo));
        allItemGroups.add(new MenuGroup(ViewIds.pspdf__annotation_creation_toolbar_item_redo));
    }
}
