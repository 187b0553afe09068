package com.pspdfkit.document;

/**
 * The edge a document's pages are bound on. It decides which side of a two-page spread each page
 * takes: with a right edge binding the first page of a spread is on the right.
 */
public enum PageBinding {
    LEFT_EDGE,
    RIGHT_EDGE
}
