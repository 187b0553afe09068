/*
 * Shows a popup toolbar over selected PDF text and turns menu taps into copy, share, markup,
 * redaction, speech, search, link and paste actions. populateMenuItems must run before the other
 * methods do anything useful. It stores the controller that onItemClicked and scrollToSelection
 * read, and it builds the items from document permissions, application policy, configuration and
 * screen width. Each tap reads the controller's current selection, so actions use whatever
 * selection is live at that moment. clearSelection drops the controller, and both it and dismiss
 * stop any speech in progress.
 */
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
import com.pspdfkit.document.sharing.TextSharing;
import com.pspdfkit.internal.Modules;
import com.pspdfkit.internal.PasteManager;
import com.pspdfkit.internal.SharedServices;
import com.pspdfkit.internal.TextSpeaker;
import com.pspdfkit.internal.Utilities;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.PopupToolbar;
import com.pspdfkit.ui.special_mode.controller.TextSelectionController;
import com.pspdfkit.utils.PdfUtils;

import java.util.ArrayList;

public class TextSelectionToolbar extends PopupToolbar {
    /**
     * Set by populateMenuItems and cleared by clearSelection. While it is null, item taps do
     * nothing and scrollToSelection returns without showing anything.
     */
    @Nullable
    private TextSelectionController textSelectionController;

    public TextSelectionToolbar(@NonNull PdfFragment fragment) {
        super(fragment);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        TextSpeaker.stop();
    }

    @Override
    public int getViewId() {
        return R.id.pspdf__text_selection_toolbar;
    }

    @Override
    public boolean onItemClicked(@NonNull TextSelectionMenuItem textSelectionMenuItem) {
        if (super.onItemClicked(textSelectionMenuItem)) {
            return true;
        }
        TextSelectionController controller = this.textSelectionController;
        // The selection is fetched once, so every branch below works on the same selection object.
        TextSelection textSelection = controller != null ? controller.getTextSelection() : null;
        if (!(this.textSelectionController == null || textSelection == null)) {
            int itemId = textSelectionMenuItem.getItemId();
            Context context = fragment.getContext();
            if (context == null) {
                return false;
            }
            if (itemId == R.id.pspdf__text_selection_toolbar_item_share) {
                // TextUtils.isEmpty also covers null text, so nothing is shared and no analytics
                // event is sent in that case.
                if (!TextUtils.isEmpty(textSelection.text)) {
                    TextSharing.shareText(context, textSelection.text);
                    SharedServices.getAnalytics().event("perform_text_selection_action").addString("action", "share").addInt("page_index", textSelection.pageIndex).send();
                }
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_copy) {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager == null) {
                    return false;
                }
                // The clip is stored as plain text with an empty label.
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", textSelection.text));
                Toast.makeText(context, R.string.pspdf__text_copied_to_clipboard, 0).show();
                // Copy is the only action here that ends the selection mode. Share, speak and the
                // markup items leave ending it to the controller or the user.
                this.textSelectionController.exitActiveMode();
                SharedServices.getAnalytics().event("perform_text_selection_action").addString("action", "clipboard").addInt("page_index", textSelection.pageIndex).send();
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_highlight) {
                // Highlight, redact, strikeout and underline are passed straight to the controller
                // and send no analytics event from this class.
                this.textSelectionController.highlightSelectedText();
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_redact) {
                this.textSelectionController.redactSelectedText();
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_strikeout) {
                this.textSelectionController.strikeoutSelectedText();
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_underline) {
                this.textSelectionController.underlineSelectedText();
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_speak) {
                TextSpeaker.speak(context, textSelection.text);
                SharedServices.getAnalytics().event("perform_text_selection_action").addString("action", "tts").addInt("page_index", textSelection.pageIndex).send();
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_search) {
                TextSelectionController searchController = this.textSelectionController;
                if (searchController != null) {
                    searchController.searchSelectedText();
                }
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_link) {
                TextSelectionController linkController = this.textSelectionController;
                if (linkController != null) {
                    linkController.createLinkAboveSelectedText();
                }
            } else if (itemId == R.id.pspdf__text_selection_toolbar_item_paste_annotation && this.textSelectionController != null) {
                // canPaste is checked again because the paste item was added when the menu was
                // built, and that state may no longer hold when it is tapped.
                PasteManager pasteManager = fragment.getInternal().getPasteManager();
                if (pasteManager != null && pasteManager.canPaste()) {
                    // Example: for a union with left 100, right 300 and top 500, the paste point
                    // is (200, 500) on the selection's page.
                    RectF selectionRect = PdfUtils.createPdfRectUnion(textSelection.textRects);
                    // Paste centered horizontally at the top edge of the selection.
                    pasteManager.paste(textSelection.pageIndex, new PointF((selectionRect.right + selectionRect.left) / 2.0f, selectionRect.top)).subscribe();
                    // The toolbar closes only when a paste was issued. If nothing can be pasted,
                    // it stays open.
                    dismiss();
                }
            }
        }
        return true;
    }

    /**
     * Stores the controller and replaces the whole item list on each call, and the order of
     * additions is the menu order. Copy and share need both the document's text-extraction
     * permission and the copy/paste policy, while speak needs only one of the extraction or speak
     * permissions. Some items are added but disabled, while others are left out entirely.
     */
    public void populateMenuItems(@NonNull TextSelectionController controller) {
        this.textSelectionController = controller;
        ArrayList arrayList = new ArrayList();
        TextSelectionMenuItem copyItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_copy, R.string.pspdf__action_menu_copy);
        copyItem.setEnabled(controller.isTextExtractionEnabledByDocumentPermissions() && Modules.getApplicationPolicy().hasPermissionForEvent(ApplicationPolicy.PolicyEvent.TEXT_COPY_PASTE));
        arrayList.add(copyItem);
        TextSelectionMenuItem highlightItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_highlight, R.string.pspdf__edit_menu_highlight);
        highlightItem.setEnabled(controller.isTextHighlightingEnabledByConfiguration());
        arrayList.add(highlightItem);
        // Below this width, strikeout and underline are omitted rather than disabled, and
        // highlight is the only markup item shown.
        if (Utilities.isScreenWidthAtLeast(fragment.requireContext(), 540)) {
            TextSelectionMenuItem strikeoutItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_strikeout, R.string.pspdf__edit_menu_strikeout);
            strikeoutItem.setEnabled(controller.isTextHighlightingEnabledByConfiguration());
            arrayList.add(strikeoutItem);
            TextSelectionMenuItem underlineItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_underline, R.string.pspdf__edit_menu_underline);
            underlineItem.setEnabled(controller.isTextHighlightingEnabledByConfiguration());
            arrayList.add(underlineItem);
        }
        // Redact has no enabled check of its own and appears only when configuration allows it.
        if (controller.isRedactionEnabledByConfiguration()) {
            arrayList.add(new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_redact, R.string.pspdf__redaction_redact));
        }
        PasteManager pasteManager = fragment.getInternal().getPasteManager();
        // Paste appears only if copy/paste is configured and the paste manager has content at
        // build time.
        if (fragment.getConfiguration().isCopyPasteEnabled() && pasteManager != null && pasteManager.canPaste()) {
            arrayList.add(new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_paste_annotation, R.string.pspdf__paste));
        }
        TextSelectionMenuItem speakItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_speak, R.string.pspdf__action_menu_speak);
        speakItem.setEnabled(controller.isTextExtractionEnabledByDocumentPermissions() || controller.isTextSpeakEnabledByDocumentPermissions());
        arrayList.add(speakItem);
        // Search is always added and is never disabled here.
        arrayList.add(new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_search, R.string.pspdf__activity_menu_search));
        if (controller.isTextSharingEnabledByConfiguration()) {
            TextSelectionMenuItem shareItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_share, R.string.pspdf__share);
            shareItem.setEnabled(controller.isTextExtractionEnabledByDocumentPermissions() && Modules.getApplicationPolicy().hasPermissionForEvent(ApplicationPolicy.PolicyEvent.TEXT_COPY_PASTE));
            arrayList.add(shareItem);
        }
        TextSelectionMenuItem linkItem = new TextSelectionMenuItem(R.id.pspdf__text_selection_toolbar_item_link, R.string.pspdf__create_link);
        linkItem.setEnabled(controller.isLinkCreationEnabledByConfiguration());
        arrayList.add(linkItem);
        setMenuItems(arrayList);
    }

    @Nullable
    public TextSelectionController getTextSelectionController() {
        return this.textSelectionController;
    }

    /**
     * Does not scroll the page. It shows the toolbar at the current selection only when the
     * selection overlaps the page's visible PDF area. Otherwise, including when there is no
     * selection or the selection has no rects, nothing happens.
     */
    public void scrollToSelection() {
        TextSelectionController controller = this.textSelectionController;
        if (controller != null && controller.getTextSelection() != null) {
            TextSelection textSelection = this.textSelectionController.getTextSelection();
            if (textSelection != null && !textSelection.textRects.isEmpty()) {
                RectF selectionRect = PdfUtils.createPdfRectUnion(textSelection.textRects);
                RectF visibleRect = new RectF();
                fragment.getVisiblePdfRect(visibleRect, textSelection.pageIndex);
                // RectF.intersect compares top as the lower value of the vertical range. Passing
                // bottom as top and top as bottom lets it work on rects whose top is the larger y,
                // as in y-up PDF space. Both rects are temporary, so the mutation made by
                // intersect is discarded.
                if (new RectF(visibleRect.left, visibleRect.bottom, visibleRect.right, visibleRect.top).intersect(new RectF(selectionRect.left, selectionRect.bottom, selectionRect.right, selectionRect.top))) {
                    // Example: for left 100, right 300, bottom 400 and top 420, the toolbar
                    // anchors at (200, 420), the horizontal middle of the selection at its larger
                    // y edge.
                    show(textSelection.pageIndex, (selectionRect.left + selectionRect.right) / 2.0f, Math.max(selectionRect.bottom, selectionRect.top));
                }
            }
        }
    }

    public void clearSelection() {
        // Later taps and scrollToSelection do nothing until populateMenuItems supplies a
        // controller again. The toolbar itself is not dismissed here.
        this.textSelectionController = null;
        TextSpeaker.stop();
    }
}
