/*
 * Re-exports the kit's toolbar group and item ids under the same names they have in R.id, so code
 * outside the kit can refer to them through one class. Each constant is copied from its R.id field
 * when the class is initialized. The ids fall into four runs by prefix: creation toolbar groups,
 * creation toolbar items, editing toolbar groups and editing toolbar items. Within each run they
 * are sorted by name.
 */
package com.pspdfkit.resources;

import com.pspdfkit.R;

/**
 * The ids of the kit's toolbar items and groups, as the toolbar presets name them.
 */
public final class ViewIds {

    /**
     * The private constructor means the class is never instantiated and only its static fields are
     * used.
     */
    private ViewIds() {
    }

    /**
     * Creation toolbar groups. Each name here must exist in R.id, or this class does not compile.
     */
    public static final int pspdf__annotation_creation_toolbar_group_drawing = R.id.pspdf__annotation_creation_toolbar_group_drawing;
    public static final int pspdf__annotation_creation_toolbar_group_markup = R.id.pspdf__annotation_creation_toolbar_group_markup;
    public static final int pspdf__annotation_creation_toolbar_group_multimedia = R.id.pspdf__annotation_creation_toolbar_group_multimedia;
    public static final int pspdf__annotation_creation_toolbar_group_undo_redo = R.id.pspdf__annotation_creation_toolbar_group_undo_redo;
    public static final int pspdf__annotation_creation_toolbar_group_writing = R.id.pspdf__annotation_creation_toolbar_group_writing;
    /**
     * Creation toolbar items, sorted by name. A new item needs its R.id entry first and then a
     * line here with the same name.
     */
    public static final int pspdf__annotation_creation_toolbar_item_camera = R.id.pspdf__annotation_creation_toolbar_item_camera;
    public static final int pspdf__annotation_creation_toolbar_item_circle = R.id.pspdf__annotation_creation_toolbar_item_circle;
    public static final int pspdf__annotation_creation_toolbar_item_eraser = R.id.pspdf__annotation_creation_toolbar_item_eraser;
    public static final int pspdf__annotation_creation_toolbar_item_freetext = R.id.pspdf__annotation_creation_toolbar_item_freetext;
    public static final int pspdf__annotation_creation_toolbar_item_freetext_callout = R.id.pspdf__annotation_creation_toolbar_item_freetext_callout;
    public static final int pspdf__annotation_creation_toolbar_item_highlight = R.id.pspdf__annotation_creation_toolbar_item_highlight;
    public static final int pspdf__annotation_creation_toolbar_item_image = R.id.pspdf__annotation_creation_toolbar_item_image;
    public static final int pspdf__annotation_creation_toolbar_item_ink_highlighter = R.id.pspdf__annotation_creation_toolbar_item_ink_highlighter;
    public static final int pspdf__annotation_creation_toolbar_item_ink_pen = R.id.pspdf__annotation_creation_toolbar_item_ink_pen;
    public static final int pspdf__annotation_creation_toolbar_item_line = R.id.pspdf__annotation_creation_toolbar_item_line;
    public static final int pspdf__annotation_creation_toolbar_item_line_arrow = R.id.pspdf__annotation_creation_toolbar_item_line_arrow;
    public static final int pspdf__annotation_creation_toolbar_item_magic_ink = R.id.pspdf__annotation_creation_toolbar_item_magic_ink;
    public static final int pspdf__annotation_creation_toolbar_item_note = R.id.pspdf__annotation_creation_toolbar_item_note;
    public static final int pspdf__annotation_creation_toolbar_item_picker = R.id.pspdf__annotation_creation_toolbar_item_picker;
    public static final int pspdf__annotation_creation_toolbar_item_polygon = R.id.pspdf__annotation_creation_toolbar_item_polygon;
    public static final int pspdf__annotation_creation_toolbar_item_polyline = R.id.pspdf__annotation_creation_toolbar_item_polyline;
    public static final int pspdf__annotation_creation_toolbar_item_redaction = R.id.pspdf__annotation_creation_toolbar_item_redaction;
    /**
     * The redo and undo items carry the same names as the editing toolbar's redo and undo items,
     * but each reads its own R.id field.
     */
    public static final int pspdf__annotation_creation_toolbar_item_redo = R.id.pspdf__annotation_creation_toolbar_item_redo;
    public static final int pspdf__annotation_creation_toolbar_item_signature = R.id.pspdf__annotation_creation_toolbar_item_signature;
    public static final int pspdf__annotation_creation_toolbar_item_sound = R.id.pspdf__annotation_creation_toolbar_item_sound;
    public static final int pspdf__annotation_creation_toolbar_item_square = R.id.pspdf__annotation_creation_toolbar_item_square;
    public static final int pspdf__annotation_creation_toolbar_item_squiggly = R.id.pspdf__annotation_creation_toolbar_item_squiggly;
    public static final int pspdf__annotation_creation_toolbar_item_stamp = R.id.pspdf__annotation_creation_toolbar_item_stamp;
    public static final int pspdf__annotation_creation_toolbar_item_strikeout = R.id.pspdf__annotation_creation_toolbar_item_strikeout;
    public static final int pspdf__annotation_creation_toolbar_item_underline = R.id.pspdf__annotation_creation_toolbar_item_underline;
    public static final int pspdf__annotation_creation_toolbar_item_undo = R.id.pspdf__annotation_creation_toolbar_item_undo;
    /**
     * Editing toolbar groups, named like the creation groups but read from separate R.id fields.
     */
    public static final int pspdf__annotation_editing_toolbar_group_copy_cut = R.id.pspdf__annotation_editing_toolbar_group_copy_cut;
    public static final int pspdf__annotation_editing_toolbar_group_edit_share = R.id.pspdf__annotation_editing_toolbar_group_edit_share;
    public static final int pspdf__annotation_editing_toolbar_group_inspector = R.id.pspdf__annotation_editing_toolbar_group_inspector;
    public static final int pspdf__annotation_editing_toolbar_group_undo_redo = R.id.pspdf__annotation_editing_toolbar_group_undo_redo;
    /**
     * Editing toolbar items, sorted by name, down to the end of the class.
     */
    public static final int pspdf__annotation_editing_toolbar_item_annotation_note = R.id.pspdf__annotation_editing_toolbar_item_annotation_note;
    public static final int pspdf__annotation_editing_toolbar_item_copy = R.id.pspdf__annotation_editing_toolbar_item_copy;
    public static final int pspdf__annotation_editing_toolbar_item_cut = R.id.pspdf__annotation_editing_toolbar_item_cut;
    public static final int pspdf__annotation_editing_toolbar_item_delete = R.id.pspdf__annotation_editing_toolbar_item_delete;
    public static final int pspdf__annotation_editing_toolbar_item_edit = R.id.pspdf__annotation_editing_toolbar_item_edit;
    public static final int pspdf__annotation_editing_toolbar_item_picker = R.id.pspdf__annotation_editing_toolbar_item_picker;
    public static final int pspdf__annotation_editing_toolbar_item_play = R.id.pspdf__annotation_editing_toolbar_item_play;
    public static final int pspdf__annotation_editing_toolbar_item_record = R.id.pspdf__annotation_editing_toolbar_item_record;
    public static final int pspdf__annotation_editing_toolbar_item_redo = R.id.pspdf__annotation_editing_toolbar_item_redo;
    public static final int pspdf__annotation_editing_toolbar_item_share = R.id.pspdf__annotation_editing_toolbar_item_share;
    public static final int pspdf__annotation_editing_toolbar_item_undo = R.id.pspdf__annotation_editing_toolbar_item_undo;
}
