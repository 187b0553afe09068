package com.pspdfkit.annotations;

/*
 * Stand-in for the PDF kit's media window type (its media playback is not rebuilt): only the value
 * MediaAnnotation names; stored by ordinal in the annotation's properties.
 */
public enum MediaWindowType {
    USE_ANNOTATION_RECTANGLE
}
