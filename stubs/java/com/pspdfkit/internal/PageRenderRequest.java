// Stand-in for the PDF kit's page renderer: a request to render a page; only its size is kept, as nothing is rendered.
package com.pspdfkit.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.rendering.PdfRenderOptions;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.ui.drawable.MatrixDrawable;

import java.util.List;

public class PageRenderRequest {

    /**
     * PageRenderer.renderPage reads these directly as the blank bitmap's size; if width or height
     * was never set, 0 stays here, and Android's Bitmap.createBitmap rejects a zero size with
     * IllegalArgumentException.
     */
    final int width;
    final int height;

    PageRenderRequest(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static class Builder {

        private int width;
        private int height;

        public Builder(@NonNull PdfDocument document, int pageIndex) {
        }

        @NonNull
        public Builder priority(int priority) {
            return this;
        }

        @NonNull
        public Builder renderOptions(@NonNull PdfRenderOptions renderOptions) {
            return this;
        }

        @NonNull
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        @NonNull
        public Builder height(int height) {
            this.height = height;
            return this;
        }

        @NonNull
        public Builder identifier(@Nullable Integer identifier) {
            return this;
        }

        @NonNull
        public Builder excludedAnnotationTypes(@NonNull List<AnnotationType> excludedAnnotationTypes) {
            return this;
        }

        @NonNull
        public Builder drawables(@NonNull List<MatrixDrawable> drawables) {
            return this;
        }

        @NonNull
        public Builder selected(boolean selected) {
            return this;
        }

        @NonNull
        public PageRenderRequest build() {
            return new PageRenderRequest(width, height);
        }
    }
}
