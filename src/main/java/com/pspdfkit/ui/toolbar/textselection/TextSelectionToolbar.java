package com.pspdfkit.ui.toolbar.textselection;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.R;
import com.pspdfkit.configuration.policy.ApplicationPolicy;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.sharing.q;
import com.pspdfkit.internal.e0;
import com.pspdfkit.internal.gd;
import com.pspdfkit.internal.lh;
import com.pspdfkit.internal.y1;
import com.pspdfkit.ui.k4;
import com.pspdfkit.ui.q4;
import com.pspdfkit.ui.special_mode.controller.i;
import com.pspdfkit.utils.PdfUtils;

import java.util.ArrayList;

public class TextSelectionToolbar extends q4 {
    @Nullable
    private i textSelectionController;

    public TextSelectionToolbar(@NonNull k4 fragment) {
        super(fragment);
    }

    @Override
    public void b() {
        super.b();
        gd.a();
    }

    @Override
    public int d() {
        return R.id.pspdf__text_selection_toolbar;
    }

    @Override
    public boolean h(@NonNull TextSelectionMenuItem textSelectionMenuItem) {
        // The superclass gets the first chance to handle the click; once it returns false, this
        // method always returns true except when the context or clipboard is missing.
        if (super.h(textSelectionMenuItem)) {
            return true;
        }
        i controller = this.textSelectionController;
        TextSelection textSelection = controller != null ? controller.getTextSelection() : null;
        if (!(this.textSelectionController == null || textSelection == null)) {
            int itemId = textSelectionMenuItem.getItemId();
            Context context = a.getContext();
            if (context == null) {
                return false;
            }
            if (itemId == R.id.pspdf__text_selection_toolbar_item_share) {
                // Sharing is skipped when the selected text is empty, and then no analytics event
                // is sent.
                if (!TextUtils.isEmpty(textSelection.b)) {
                    q.o(context, textSelection.b);
                    e0.c().a("perform_text_selection_action").a("action", "share").a("page_index", textSelection.c).a();
                }
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_copy) {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
                if (clipboardManager == null) {
                    return false;
                }
                // The clip label is empty; only the selected text is placed on the clipboard.
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", textSelection.b));
                Toast.makeText(context, R.string.pspdf__text_copied_to_clipboard, 0).show();
                // Copying ends the selection mode, while highlight, strikeout and the other markup
                // actions leave exiting to the controller.
                this.textSelectionController.exitActiveMode();
                e0.c().a("perform_text_selection_action").a("action", "clipboard").a("page_index", textSelection.c).a();
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_highlight) {
                this.textSelectionController.highlightSelectedText();
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_redact) {
                this.textSelectionController.redactSelectedText();
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_strikeout) {
                this.textSelectionController.strikeoutSelectedText();
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_underline) {
                this.textSelectionController.underlineSelectedText();
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_speak) {
                gd.a(context, textSelection.b);
                e0.c().a("perform_text_selection_action").a("action", "tts").a("page_index", textSelection.c).a();
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_search) {
                i searchController = this.textSelectionController;
                if (searchController != null) {
                    searchController.searchSelectedText();
                }
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_link) {
                i linkController = this.textSelectionController;
                if (linkController != null) {
                    linkController.createLinkAboveSelectedText();
                }
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_paste_annotation && this.textSelectionController != null) {
                // The paste state is checked again at click time because the paste item was added
                // when the menu was built.
                y1 pasteManager = a.getInternal().getPasteManager();
                if (pasteManager != null && pasteManager.a()) {
                    RectF selectionRect = PdfUtils.createPdfRectUnion(textSelection.d);
                    // Paste centered horizontally at the top edge of the selection.
                    pasteManager.a(textSelection.c, new PointF((selectionRect.right + selectionRect.left) / 2.0f, selectionRect.top)).m1();
                    b();
                }
            }
        }
        return true;
    }

    /**
     * The controller is kept for later clicks; copy and share both need document text extraction
     * permission and the copy and paste policy.
     */
    public void populateMenuItems(@NonNull i controller) {
        this.textSelectionController = controller;
        ArrayList arrayList = new ArrayList();
        TextSelectionMenuItem copyItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_copy, R.string.pspdf__action_menu_copy);
        copyItem.setEnabled(controller.isTextExtractionEnabledByDocumentPermissions() && com.pspdfkit.b.d().a(ApplicationPolicy.PolicyEvent.TEXT_COPY_PASTE));
        arrayList.add(copyItem);
        TextSelectionMenuItem highlightItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_highlight, R.string.pspdf__edit_menu_highlight);
        highlightItem.setEnabled(controller.isTextHighlightingEnabledByConfiguration());
        arrayList.add(highlightItem);
        // Strikeout and underline are added only when the screen check with 540 passes; otherwise
        // only highlight is offered.
        if (lh.a(a.requireContext(), 540)) {
            TextSelectionMenuItem strikeoutItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_strikeout, R.string.pspdf__edit_menu_strikeout);
            strikeoutItem.setEnabled(controller.isTextHighlightingEnabledByConfiguration());
            arrayList.add(strikeoutItem);
            TextSelectionMenuItem underlineItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_underline, R.string.pspdf__edit_menu_underline);
            underlineItem.setEnabled(controller.isTextHighlightingEnabledByConfiguration());
            arrayList.add(underlineItem);
        }
        if (controller.isRedactionEnabledByConfiguration()) {
            arrayList.add(new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_redact, R.string.pspdf__redaction_redact));
        }
        y1 pasteManager = a.getInternal().getPasteManager();
        // Paste appears only when the configuration allows it and the paste manager reports
        // something to paste.
        if (a.getConfiguration().W() && pasteManager != null && pasteManager.a()) {
            arrayList.add(new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_paste_annotation, R.string.pspdf__paste));
        }
        TextSelectionMenuItem speakItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_speak, R.string.pspdf__action_menu_speak);
        // Speaking is enabled when either text extraction or text speaking is permitted by the
        // document.
        speakItem.setEnabled(controller.isTextExtractionEnabledByDocumentPermissions() || controller.isTextSpeakEnabledByDocumentPermissions());
        arrayList.add(speakItem);
        arrayList.add(new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_search, R.string.pspdf__activity_menu_search));
        if (controller.isTextSharingEnabledByConfiguration()) {
            TextSelectionMenuItem shareItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_share, R.string.pspdf__share);
            shareItem.setEnabled(controller.isTextExtractionEnabledByDocumentPermissions() && com.pspdfkit.b.d().a(ApplicationPolicy.PolicyEvent.TEXT_COPY_PASTE));
            arrayList.add(shareItem);
        }
        TextSelectionMenuItem linkItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_link, R.string.pspdf__create_link);
        linkItem.setEnabled(controller.isLinkCreationEnabledByConfiguration());
        arrayList.add(linkItem);
        i(arrayList);
    }

    @Nullable
    public i getTextSelectionController() {
        return this.textSelectionController;
    }

    public void scrollToSelection() {
        i controller = this.textSelectionController;
        if (controller != null && controller.getTextSelection() != null) {
            TextSelection textSelection = this.textSelectionController.getTextSelection();
            if (textSelection != null && !textSelection.d.isEmpty()) {
                RectF selectionRect = PdfUtils.createPdfRectUnion(textSelection.d);
                RectF visibleRect = new RectF();
                a.getVisiblePdfRect(visibleRect, textSelection.c);
                // The visible and selection rectangles are rebuilt with top and bottom swapped so
                // that intersect sees left below right and top below bottom for PDF coordinates,
                // where y grows upward.
                if (new RectF(visibleRect.left, visibleRect.bottom, visibleRect.right, visibleRect.top).intersect(new RectF(selectionRect.left, selectionRect.bottom, selectionRect.right, selectionRect.top))) {
                    // The scroll target is the horizontal center of the selection at its higher
                    // edge, for example (200, 500) for a union from 100 to 300 with top 500.
                    k(textSelection.c, (selectionRect.left + selectionRect.right) / 2.0f, Math.max(selectionRect.bottom, selectionRect.top));
                }
            }
        }
    }

    /**
     * Dropping the controller makes later clicks and scroll requests do nothing beyond the
     * superclass handling.
     */
    public void clearSelection() {
        this.textSelectionController = null;
        gd.a();
    }
}
