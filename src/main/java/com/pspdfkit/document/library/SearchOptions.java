package com.pspdfkit.document.library;

import androidx.annotation.NonNull;

import com.pspdfkit.datastructures.Range;

/**
 * Allows customization of search parameters to be utilized during {@link DocumentLibrary} search
 * operations.
 */
public class SearchOptions {
  private final boolean matchCase;
  private final boolean matchWholeWord;
  private final boolean searchAnnotations;
  private final boolean searchDocumentText;
  private final int maxResults;
  private final int previewLength;
  private final int maxPageCount;
  private final int maxPreviewCount;
  private final boolean includeHighlights;
  private final Range previewRange;

  /**
   * Copies every builder field at build time, so later changes to the builder do not affect
   * options already built.
   */
  SearchOptions(Builder builder) {
    this.matchCase = builder.matchCase;
    this.matchWholeWord = builder.matchWholeWord;
    this.searchAnnotations = builder.searchAnnotations;
    this.searchDocumentText = builder.searchDocumentText;
    this.maxResults = builder.maxResults;
    this.previewLength = builder.previewLength;
    this.maxPageCount = builder.maxPageCount;
    this.maxPreviewCount = builder.maxPreviewCount;
    this.includeHighlights = builder.includeHighlights;
    this.previewRange = builder.previewRange;
  }

  /**
   * @return maximum page count for preview text.
   */
  public int getMaxPageCount() {
    return this.maxPageCount;
  }

  /**
   * @return maximum number of preview results.
   */
  public int getMaxPreviewCount() {
    return this.maxPreviewCount;
  }

  /**
   * @return maximum number of results.
   */
  public int getMaxResults() {
    return this.maxResults;
  }

  /**
   * @return maximum preview length of generated results.
   */
  public int getPreviewLength() {
    return this.previewLength;
  }

  /**
   * @return the preview range of generated results.
   */
  public Range getPreviewRange() {
    return this.previewRange;
  }

  /**
   * @return Whether highlights are included in the generated preview.
   */
  public boolean isIncludeHighlights() {
    return this.includeHighlights;
  }

  /**
   * @return Whether search annotations or not.
   */
  public boolean isSearchAnnotations() {
    return this.searchAnnotations;
  }

  /**
   * @return Whether search the document text or not.
   */
  public boolean isSearchDocumentText() {
    return this.searchDocumentText;
  }

  /**
   * @return Whether match case for search or not.
   */
  public boolean isMatchCase() {
    return this.matchCase;
  }

  /**
   * @return Whether only whole words are matched or not.
   */
  public boolean isMatchWholeWord() {
    return this.matchWholeWord;
  }

  /**
   * Use this class to create different {@link SearchOptions} objects for each search request.
   */
  public static final class Builder {

    /**
     * Shared default for both preview length and preview count.
     */
    private static final int DEFAULT_LIMIT = 500;

    private boolean matchCase = false;
    private boolean matchWholeWord = false;
    /**
     * Both search flags default to false, so options built with no setters search neither
     * annotations nor document text.
     */
    private boolean searchAnnotations = false;
    private boolean searchDocumentText = false;
    /**
     * Integer.MAX_VALUE stands for "no limit" on results and pages by default.
     */
    private int maxResults = Integer.MAX_VALUE;
    private int previewLength = DEFAULT_LIMIT;
    private int maxPageCount = Integer.MAX_VALUE;
    private int maxPreviewCount = DEFAULT_LIMIT;
    private boolean includeHighlights = false;
    /**
     * The default preview range is 20 to 160. Only Range's constructor decides what the two
     * numbers mean.
     */
    private Range previewRange = new Range(20, 160);

    /**
     * Builds the {@link SearchOptions} with the specified parameters.
     * @return The built options.
     */
    @NonNull
    public SearchOptions build() {
      return new SearchOptions(this);
    }

    /**
     *  When {@code true}, the search will return the search string highlighted in its result.
     *
     * @param includeHighlights Whether highlighted text is included in search results.
     */
    @NonNull
    public Builder setIncludeHighlights(boolean includeHighlights) {
      this.includeHighlights = includeHighlights;
      return this;
    }

    /**
     * Whether annotations are searched.
     * <p>
     * If they are to be searched, {@link IndexingOptions.Builder#setIgnoreAnnotations(boolean)} needs
     * to have been set to {@code false} when indexing the relative document.
     *
     * @param search Whether annotations need to be searched.
     */
    @NonNull
    public Builder setSearchAnnotations(boolean search) {
      this.searchAnnotations = search;
      return this;
    }

    /**
     * Whether document text is searched.
     * <p>
     * If it is to be searched, {@link IndexingOptions.Builder#setIgnoreDocumentText(boolean)} needs
     * to have been set to {@code false} when indexing the relative document.
     *
     * @param search Whether document text needs to be searched.
     */
    @NonNull
    public Builder setSearchDocumentText(boolean search) {
      this.searchDocumentText = search;
      return this;
    }

    /**
     * Whether search is case sensitive.
     * @param matchCase {@code true} if search is case sensitive.
     */
    @NonNull
    public Builder setMatchCase(boolean matchCase) {
      this.matchCase = matchCase;
      return this;
    }

    /**
     * Whether the search string needs to compose an entire word in matches instead of generic
     * substrings.
     * @param matchWholeWord {@code true} if only whole words are matched.
     */
    @NonNull
    public Builder setMatchWholeWord(boolean matchWholeWord) {
      this.matchWholeWord = matchWholeWord;
      return this;
    }

    /**
     * Maximum number of pages to receive preview text from.
     * @param maxPageCount limit for when only getting preview text for a specific amount of pages.
     */
    @NonNull
    public Builder setMaxPageCount(int maxPageCount) {
      // No bounds are checked here. Zero or negative values are passed to the native query as they
      // are.
      this.maxPageCount = maxPageCount;
      return this;
    }

    /**
     * Maximum amount of preview results.
     * @param maxPreviewCount limit for preview text.
     */
    @NonNull
    public Builder setMaxPreviewCount(int maxPreviewCount) {
      this.maxPreviewCount = maxPreviewCount;
      return this;
    }

    /**
     * Maximum number of search results.
     * @param maxResults limit for search results.
     */
    @NonNull
    public Builder setMaxResults(int maxResults) {
      this.maxResults = maxResults;
      return this;
    }

    /**
     * Maximum length of generated preview result.
     * @param previewLength maximum length for generated preview.
     */
    @NonNull
    public Builder setPreviewLength(int previewLength) {
      this.previewLength = previewLength;
      return this;
    }

    /**
     * The range of generated preview text.
     * @param customPreviewRangeLeft the start value of the preview range.
     * @param customPreviewRangeRight the second value of the preview range.
     */
    @NonNull
    public Builder setPreviewRange(int customPreviewRangeLeft, int customPreviewRangeRight) {
      // The two ints go to Range unchecked. Their order and meaning are whatever Range's
      // constructor defines.
      this.previewRange = new Range(customPreviewRangeLeft, customPreviewRangeRight);
      return this;
    }
  }
}
