// Stand-in for the PDF kit's text selection controller (a mode of its renderer UI, not rebuilt): only what the text selection toolbar calls.
package com.pspdfkit.ui.special_mode.controller;

import androidx.annotation.Nullable;

import com.pspdfkit.datastructures.TextSelection;

public interface TextSelectionController extends SpecialModeController {

    @Nullable
    TextSelection getTextSelection();

    void exitActiveMode();

    void highlightSelectedText();

    void redactSelectedText();

    void strikeoutSelectedText();

    void underlineSelectedText();

    void searchSelectedText();

    void createLinkAboveSelectedText();

    boolean isTextExtractionEnabledByDocumentPermissions();

    boolean isTextSpeakEnabledByDocumentPermissions();

    boolean isTextHighlightingEnabledByConfiguration();

    boolean isRedactionEnabledByConfiguration();

    boolean isTextSharingEnabledByConfiguration();

    boolean isLinkCreationEnabledByConfiguration();
}
