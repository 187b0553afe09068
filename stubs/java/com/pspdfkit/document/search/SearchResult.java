package com.pspdfkit.document.search;

/*
 * Stand-in for a hit of the PDF kit's native full-text search (its native core is not available):
 * only the type the search listeners name; no search runs.
 */
public class SearchResult {
}
