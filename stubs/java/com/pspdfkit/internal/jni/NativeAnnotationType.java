// Stand-in for the annotation types of the PDF kit's native core (not available): the kinds the Java layer maps.
package com.pspdfkit.internal.jni;

public enum NativeAnnotationType {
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
