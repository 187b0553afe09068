package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.pspdfkit.datastructures.TextRange;
import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.NativeFormDocument;

import java.util.Collections;
import java.util.List;

/**
 * Represents a text markup annotation.
 */
public abstract class TextMarkupAnnotation extends QuadrilateralAnnotation {

    protected TextMarkupAnnotation(int pageIndex) {
        super(pageIndex);
    }

    public TextMarkupAnnotation(@NonNull final AnnotationProperties core, final boolean attached) {
        super(core, attached);
    }

    /**
     * Returns an empty list without calling into the document when the page index is
     * Integer.MIN_VALUE or there are no rects.
     */
    @NonNull
    private List<TextRange> createTextMarkups(@NonNull final NativeFormDocument nativeFormDocument) {
        final int pageIndex = getPageIndex();
        final List<RectF> rects = getRects();

        // Integer.MIN_VALUE is treated as "no page", so no native text lookup is made for it.
        if (getPageIndex() == Integer.MIN_VALUE || rects.isEmpty()) {
            return Collections.emptyList();
        }

        // The last argument is always false here; the rects are passed as returned by getRects.
        return nativeFormDocument.getTextRanges(pageIndex, rects, false);
    }

    /**
     * Returns text covered by this annotation.
     *
     * If called on an annotation that isn't attached, this will always return an empty string.
     *
     * @return Text covered by this annotation.
     */
    @NonNull
    public String getMarkupText() {
        // An annotation that is not attached returns an empty string before nativeFormDocument is
        // read.
        if (!isAttached()) {
            return "";
        }
        // The field is read once into a local so the same document is used for both the range
        // lookup and the text lookup.
        NativeFormDocument nativeFormDocument = this.nativeFormDocument;
        return nativeFormDocument.getText(createTextMarkups(nativeFormDocument));
    }

    /**
     * Returns a list of TextRange representations for this text markup annotation.
     *
     * If the annotation has no document, this will always return an empty list.
     *
     * @return A list of TextRange representations for this text markup annotation.
     */
    @NonNull
    public List<TextRange> getTextMarkups() {
        // The field is read once into a local so the null check and the call use the same
        // document.
        final NativeFormDocument nativeFormDocument = this.nativeFormDocument;

        if (nativeFormDocument != null) {
            return createTextMarkups(nativeFormDocument);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Content rect changes are ignored; text markup keeps its rects as they are.
     */
    @Override
    public void onContentRectChanged(@NonNull RectF oldRect, @NonNull RectF newRect) {}
}
