/*
 * Describes one toolbar entry as an item id, or as a group id plus the ids of items shown inside
 * that group. A constructor call with sub items checks the group id against a fixed list of known
 * group ids; an unknown id is logged as an error, and a few item ids are mapped to their matching
 * group ids. Both fields are final and set only in the constructor.
 */
package com.pspdfkit.ui.toolbar.grouping;

import android.content.Context;
import android.util.Log;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import com.pspdfkit.R;
import com.pspdfkit.internal.Modules;
import com.pspdfkit.internal.Utilities;

import java.util.Arrays;
import java.util.List;

public class MenuGroup {
    /**
     * Only these ten ids pass the group check without a log entry.
     */
    private static final List<Integer> groupIds = Arrays.asList(Integer.valueOf(R.id.pspdf__annotation_creation_toolbar_group_markup), Integer.valueOf(R.id.pspdf__annotation_creation_toolbar_group_drawing), Integer.valueOf(R.id.pspdf__annotation_creation_toolbar_group_writing), Integer.valueOf(R.id.pspdf__annotation_creation_toolbar_group_multimedia), Integer.valueOf(R.id.pspdf__annotation_creation_toolbar_group_undo_redo), Integer.valueOf(R.id.pspdf__annotation_editing_toolbar_group_undo_redo), Integer.valueOf(R.id.pspdf__annotation_editing_toolbar_group_copy_cut), Integer.valueOf(R.id.pspdf__annotation_editing_toolbar_group_inspector), Integer.valueOf(R.id.pspdf__annotation_editing_toolbar_group_edit_share), Integer.valueOf(R.id.pspdf__document_editing_toolbar_group_more));
    @Nullable
    public final int[] subItemIds;
    @IdRes
    public final int groupId;

    public MenuGroup(@IdRes int groupId) {
        // With no sub items the id is stored as given and never checked against the list.
        this(groupId, null);
    }

    public MenuGroup(@IdRes int groupId, @Nullable int[] subItemIds) {
        List<Integer> list = groupIds;
        int resolvedId;
        if (list.contains(Integer.valueOf(groupId)) || subItemIds == null) {
            resolvedId = groupId;
        } else {
            Context context = Modules.getApplicationContext();
            String resourceEntryName = "unknown";
            String validIds = "start with pspdf__annotation_creation_toolbar_group or pspdf__annotation_editing_toolbar_group";
            // Without an application context the message keeps the generic text built above; with
            // one, it names the passed id's resource entry and lists the entry names of all
            // accepted ids.
            if (context != null) {
                resourceEntryName = context.getResources().getResourceEntryName(groupId);
                validIds = "are " + Utilities.getResourceEntryNames(list, context);
            }
            String format = String.format("Illegal id (%s) was passed in for group MenuItem. Valid ids %s. This will throw an exception starting with PSPDFKit for Android 7.0", resourceEntryName, validIds);
            // The exception is only attached to the log entry for its stack trace; the constructor
            // goes on and returns normally.
            Log.e("PSPDFKit", format, new IllegalArgumentException(format));
            // Known item ids fall back to the id of their group.
            if (groupId == R.id.pspdf__annotation_creation_toolbar_item_undo_redo) {
                resolvedId = R.id.pspdf__annotation_creation_toolbar_group_undo_redo;
            } else if (groupId == R.id.pspdf__annotation_editing_toolbar_item_undo_redo) {
                resolvedId = R.id.pspdf__annotation_editing_toolbar_group_undo_redo;
            } else if (groupId == R.id.pspdf__document_editing_toolbar_item_more) {
                resolvedId = R.id.pspdf__document_editing_toolbar_group_more;
            } else {
                // Any other unknown id is kept as is, so the group is still built with it.
                resolvedId = groupId;
            }
        }
        this.groupId = resolvedId;
        // The array is stored by reference, so later changes to the caller's array show through
        // this field.
        this.subItemIds = subItemIds;
    }
}
