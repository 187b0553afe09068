package com.pspdfkit.document.library;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeEnqueueOptions;

import java.util.EnumSet;

/**
 * Options object used for indexing options in {@link DocumentLibrary}.
 */
public final class IndexingOptions {

    /**
     * Built with both flags false, so build() cannot throw here. Annotations and document text are
     * both indexed.
     */
    static final IndexingOptions DEFAULT_OPTIONS = new Builder().build();

    private final boolean ignoreAnnotations;
    private final boolean ignoreDocumentText;

    // Use the builder interface instead.
    IndexingOptions(boolean ignoreAnnotations, boolean ignoreDocumentText) {
        this.ignoreAnnotations = ignoreAnnotations;
        this.ignoreDocumentText = ignoreDocumentText;
    }

    @NonNull
    EnumSet<NativeEnqueueOptions> toEnumSet() {
        // Starts from an empty set, so default options add no enqueue flags to the native call.
        EnumSet<NativeEnqueueOptions> set = EnumSet.noneOf(NativeEnqueueOptions.class);
        if (ignoreAnnotations) set.add(NativeEnqueueOptions.IGNORE_ANNOTATIONS);
        if (ignoreDocumentText) set.add(NativeEnqueueOptions.IGNORE_DOCUMENT_TEXT);
        return set;
    }

    /**
     * A utility class for building indexing options.
     */
    public static final class Builder {

        private boolean ignoreAnnotations = false;
        private boolean ignoreDocumentText = false;

        /**
         * Builds the {@link IndexingOptions}
         *
         * @return The built options.
         */
        @NonNull
        public IndexingOptions build() {
            // Ignoring both would leave nothing to index, so build() rejects this combination.
            // Neither setter rejects it, so the error only shows up here.
            if (ignoreAnnotations && ignoreDocumentText) {
                throw new IllegalStateException("It is not allowed to ignore annotations and "
                        + "document text at the same time.");
            }
            return new IndexingOptions(ignoreAnnotations, ignoreDocumentText);
        }

        /**
         * @param ignoreAnnotations Set to true if {@link DocumentLibrary} should not index
         *                          annotations.
         * @return Self, to be chained.
         */
        @NonNull
        public Builder setIgnoreAnnotations(boolean ignoreAnnotations) {
            this.ignoreAnnotations = ignoreAnnotations;
            return this;
        }

        /**
         * @param ignoreDocumentText Set to true if {@link DocumentLibrary} should not index
         *                           document text.
         * @return Self, to be chained.
         */
        @NonNull
        public Builder setIgnoreDocumentText(boolean ignoreDocumentText) {
            this.ignoreDocumentText = ignoreDocumentText;
            return this;
        }
    }
}
