/*
 * Lists the annotation kinds that each annotation subclass reports from its getType method.
 */
package com.pspdfkit.annotations;

/**
 * Kinds of annotations.
 */
public enum AnnotationType {
    NONE,
    NOTE,
    LINK,
    HIGHLIGHT,
    STRIKEOUT,
    UNDERLINE,
    SQUIGGLY,
    INK,
    LINE,
    SQUARE,
    CIRCLE,
    POLYGON,
    POLYLINE,
    SCREEN,
    RICHMEDIA,
    REDACT,
    WIDGET
}
