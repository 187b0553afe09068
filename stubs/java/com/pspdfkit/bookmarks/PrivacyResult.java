package com.pspdfkit.bookmarks;

/*
 * Stand-in for a bookmark of the PDF kit's native document core (not available), under the name the
 * bookmark manager imports for it: only the type; it holds nothing.
 */
public class PrivacyResult {
}
