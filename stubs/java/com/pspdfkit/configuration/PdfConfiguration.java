package com.pspdfkit.configuration;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.pspdfkit.annotations.AnnotationType;

import java.util.Collections;
import java.util.List;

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

    // The settings the page thumbnails read: as nothing is configured, the plain defaults (white pages, no inverted
    // colours, no excluded annotation types, no single first page).

    @ColorInt
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    public boolean isInvertColors() {
        return false;
    }

    @NonNull
    public List<AnnotationType> getExcludedAnnotationTypes() {
        return Collections.emptyList();
    }

    public boolean isFirstPageAlwaysSingle() {
        return false;
    }

    /** The text selection toolbar is on unless a configuration turns it off; this one turns nothing off. */
    public boolean isTextSelectionToolbarEnabled() {
        return true;
    }
}
