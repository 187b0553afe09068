package com.pspdfkit.annotations;

/**
 * How the ends of a line, polyline or polygon are drawn: the line ending styles of the PDF format.
 */
public enum LineEndType {
    NONE,
    SQUARE,
    CIRCLE,
    DIAMOND,
    OPEN_ARROW,
    CLOSED_ARROW,
    BUTT,
    REVERSE_OPEN_ARROW,
    REVERSE_CLOSED_ARROW,
    SLASH
}
