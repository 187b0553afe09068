/*
 * Maps annotation types to the string resource IDs of their display names.
 */
package com.pspdfkit.internal;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.pspdfkit.R;
import com.pspdfkit.annotations.AnnotationType;

/**
 * Helpers for annotation types.
 */
public final class AnnotationTypeUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AnnotationTypeUtils() {
    }

    /** The name of the annotation type shown to the user, e.g. as an inspector title. */
    @StringRes
    public static int getNameRes(@NonNull AnnotationType type) {
        // Switching on a null type throws NullPointerException, so callers must pass a real type.
        switch (type) {
            case NOTE: return R.string.pspdf__annotation_type_note;
            case LINK: return R.string.pspdf__annotation_type_link;
            case HIGHLIGHT: return R.string.pspdf__annotation_type_highlight;
            case STRIKEOUT: return R.string.pspdf__annotation_type_strikeout;
            case UNDERLINE: return R.string.pspdf__annotation_type_underline;
            case SQUIGGLY: return R.string.pspdf__annotation_type_squiggly;
            case INK: return R.string.pspdf__annotation_type_ink;
            case LINE: return R.string.pspdf__annotation_type_line;
            case SQUARE: return R.string.pspdf__annotation_type_square;
            case CIRCLE: return R.string.pspdf__annotation_type_circle;
            case POLYGON: return R.string.pspdf__annotation_type_polygon;
            case POLYLINE: return R.string.pspdf__annotation_type_polyline;
            case SCREEN: return R.string.pspdf__annotation_type_screen;
            case RICHMEDIA: return R.string.pspdf__annotation_type_richmedia;
            case REDACT: return R.string.pspdf__annotation_type_redact;
            case WIDGET: return R.string.pspdf__annotation_type_widget;
            // Any type without its own case here gets the generic annotation name instead of an
            // error, so every enum value yields a valid resource.
            default: return R.string.pspdf__annotation_type_annotation;
        }
    }
}
