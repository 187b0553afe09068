package com.pspdfkit.configuration;

/*
 * Stand-in for the configuration of the PDF kit's viewer (its renderer UI, not rebuilt): only the
 * type the mode controllers hand out; it configures nothing.
 */
public class PdfConfiguration {

    public boolean isCopyPasteEnabled() {
        return false;
    }

    public boolean isMultipleBookmarksPerPageEnabled() {
        return false;
    }

    /** The text selection toolbar is on unless a configuration turns it off; this one turns nothing off. */
    public boolean isTextSelectionToolbarEnabled() {
        return true;
    }
}
