package com.pspdfkit.ui.search;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.R;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.SearchHighlightStyle;
import com.pspdfkit.ui.drawable.DrawableProvider;
import com.pspdfkit.ui.drawable.MatrixDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Highlights search results on the document pages.
 *
 * Provide results via {@link #setSearchResults(List)} or {@link #addSearchResults(List)} and pick the
 * selected one via {@link #setSelectedSearchResult(SearchResult)}. This class creates the highlight
 * drawables for each page and caches them.
 *
 */
public class SearchResultHighlighter extends DrawableProvider {

    /**
     * Order follows the order in which results were added; duplicates are kept.
     */
    @NonNull
    private final List<SearchResult> searchResults;
    @NonNull
    private final HashMap<SearchResult, SearchHighlightDrawable> highlightsByResult = new HashMap<>();
    @NonNull
    private final SearchHighlightStyle style;
    private final int highlightSize;
    @Nullable
    private SearchResult selectedResult;

    public SearchResultHighlighter(@NonNull final Context context) {
        Preconditions.requireArgumentNotNull(context, "context");

        searchResults = new ArrayList<>();
        selectedResult = null;

        highlightsByResult.clear();
        style = new SearchHighlightStyle(context);
        // Note highlights are sized from this dimension, read in pixels.
        highlightSize = context.getResources().getDimensionPixelSize(R.dimen.pspdf__view_annotation_size);
    }

    /**
     * Sets maximum corner's radius.
     */
    public synchronized void setMaxCornerRadius(@IntRange(from = 0) final int radius) {
        // Style setters do not invalidate; the new values apply only to drawables created
        // afterwards.
        style.maxCornerRadius = radius;
    }

    /**
     * Sets minimum corner's radius.
     */
    public synchronized void setMinCornerRadius(@IntRange(from = 0) final int radius) {
        style.minCornerRadius = radius;
    }

    /**
     * Sets padding around text search results.
     */
    public synchronized void setTextPadding(@IntRange(from = 0) final int padding) {
        style.textPadding = padding;
    }

    /**
     * Replaces search results with the new ones.
     */
    public synchronized void setSearchResults(@NonNull final List<SearchResult> results) {
        Preconditions.requireArgumentNotNull(results, "results");
        // An equal list is a no-op, which keeps the current selection and cached drawables.
        if (searchResults.equals(results)) {
            return;
        }

        searchResults.clear();
        searchResults.addAll(results);

        // Replacing results drops the selection and all cached drawables, then redraws every page.
        selectedResult = null;
        highlightsByResult.clear();
        notifyDrawablesChanged();
    }

    /**
     * Highlights the chosen search result.
     *
     * In addition to usual highlight this will add an animation and an outline as visual cues to separate.
     *
     * @param searchResult null will reset selected search result.
     */
    public synchronized void setSelectedSearchResult(@Nullable final SearchResult searchResult) {
        // No selection possible if SearchResult is not available.
        if (searchResult != null && !searchResults.contains(searchResult)) {
            throw new IllegalArgumentException("Can't select a SearchResult that wasn't previously provided using SearchResultHighlighter#setSearchResults.");
        }

        final SearchResult oldSelected = selectedResult;

        // Check to prevent unnecessary invalidation.
        if (oldSelected == searchResult) {
            // Reference comparison: an equal but different instance still counts as a change.
            return;
        }

        selectedResult = searchResult;

        // Same page for old and new selection needs one page refresh; otherwise both pages are
        // refreshed.
        if (oldSelected != null && searchResult != null && oldSelected.pageIndex == searchResult.pageIndex) {
            notifyDrawablesChangedForPage(searchResult.pageIndex);
        } else {
            if (oldSelected != null) {
                notifyDrawablesChangedForPage(oldSelected.pageIndex);
            }

            if (searchResult != null) {
                notifyDrawablesChangedForPage(searchResult.pageIndex);
            }
        }
    }

    @Override
    @Nullable
    public synchronized List<MatrixDrawable> getDrawablesForPage(@NonNull final Context context, @NonNull final PdfDocument document,
                                               @IntRange(from = 0) final int pageIndex) {
        // Provide drawables for the results on the given page.
        final ArrayList<MatrixDrawable> drawableList = new ArrayList<>(searchResults.size());
        for (final SearchResult searchResult : searchResults) {
            if (searchResult.pageIndex == pageIndex) {
                // Reuse the cached drawable as long as its selection state didn't change.
                final boolean selected = !(highlightsByResult.get(searchResult) == null ||
                        highlightsByResult.get(searchResult).getSelected() != (searchResult == selectedResult));
                if (selected) {
                    drawableList.add(highlightsByResult.get(searchResult));
                } else {
                    // Identity comparison with the selected result decides whether this drawable
                    // animates and gets an outline.
                    final SearchHighlightDrawable highlightDrawable = new SearchHighlightDrawable(searchResult, searchResult == selectedResult);
                    highlightDrawable.updateStyle(style, highlightSize);
                    drawableList.add(highlightDrawable);
                    highlightsByResult.put(searchResult, highlightDrawable);
                }
            }
        }
        return drawableList;
    }

    /**
     * Add SearchResults to current set without replacing.
     *
     */
    public synchronized void addSearchResults(@NonNull final List<SearchResult> results) {
        // Appending keeps the selection and cache; the new results get drawables when their pages
        // are next requested.
        if (results.isEmpty()) {
            return;
        }
        searchResults.addAll(results);
        notifyDrawablesChanged();
    }

    /**
     * Clear the set of SearchResults.
     *
     */
    public synchronized void clearSearchResults() {
        // Clearing an already empty list triggers no redraw.
        if (searchResults.isEmpty()) {
            return;
        }
        searchResults.clear();
        selectedResult = null;
        highlightsByResult.clear();
        notifyDrawablesChanged();
    }

    /**
     * Gets how far the selected highlight grows during its animation.
     */
    @IntRange(from = 0)
    public synchronized int getAnimationLength() {
        return style.animationLength;
    }

    /**
     * Gets the padding for annotations.
     */
    @IntRange(from = 0)
    public synchronized int getAnnotationPadding() {
        return style.annotationPadding;
    }

    /**
     * Gets the fill color for all search result background.
     */
    @ColorInt
    public synchronized int getFillColor() {
        return style.fillColor;
    }

    /**
     * Gets the stroke color for outlining the selected search result.
     */
    @ColorInt
    public synchronized int getStrokeColor() {
        return style.strokeColor;
    }

    /**
     * Gets the stroke width for the selected search result outline.
     */
    @IntRange(from = 0)
    public synchronized int getStrokeWidth() {
        return style.strokeWidth;
    }

    /**
     * Gets corner radius expressed as line height ratio.
     */
    @FloatRange(from = 0)
    public synchronized float getHeightRatio() {
        return style.heightRatio;
    }

    /**
     * Gets maximum radius value.
     */
    @IntRange(from = 0)
    public synchronized int getMaxCornerRadius() {
        return style.maxCornerRadius;
    }

    /**
     * Gets minimum radius value.
     */
    @IntRange(from = 0)
    public synchronized int getMinCornerRadius() {
        return style.minCornerRadius;
    }

    /**
     * Gets the padding for all text search results.
     */
    @IntRange(from = 0)
    public synchronized int getTextPadding() {
        return style.textPadding;
    }

    /**
     * Sets how far the selected highlight grows during its animation.
     */
    public synchronized void setAnimationLength(@IntRange(from = 0) final int length) {
        style.animationLength = length;
    }

    /**
     * Sets the padding around annotations.
     */
    public synchronized void setAnnotationPadding(@IntRange(from = 0) final int padding) {
        style.annotationPadding = padding;
    }

    /**
     * Sets the fill color for all search result background.
     */
    public synchronized void setFillColor(@ColorInt final int color) {
        style.fillColor = color;
    }

    /**
     * Sets the stroke color for outlining the selected search result.
     */
    public synchronized void setStrokeColor(@ColorInt final int color) {
        style.strokeColor = color;
    }

    /**
     * Sets the stroke width for the selected search result outline.
     */
    public synchronized void setStrokeWidth(@IntRange(from = 0) final int width) {
        style.strokeWidth = width;
    }

    /**
     * Sets corner radius expressed as line height ratio.
     */
    public synchronized void setHeightRatio(@FloatRange(from = 0) final float ratio) {
        style.heightRatio = ratio;
    }

}
