package com.pspdfkit.ui.special_mode.controller;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.AnnotationType;

/*
 * Stand-in for the annotation tools of the PDF kit's creation mode (its renderer UI, not rebuilt):
 * only the type the mode handler takes.
 */
public enum AnnotationTool {
    ERASER;

    /** The type of annotation the tool creates; the eraser creates none. */
    @NonNull
    public AnnotationType toAnnotationType() {
        return AnnotationType.NONE;
    }
}
