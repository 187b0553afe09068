package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import android.graphics.RectF;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.datastructures.TextRange;
import com.pspdfkit.forms.FormManagerFactory;
import com.pspdfkit.internal.jni.NativeDocument;
import com.pspdfkit.signatures.HashAlgorithm;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Stand-in for the PDF kit's native-backed document (the kit's core is not available): one PDF held
 * in memory; forms come from the kit's own form manager, annotations from the renderer, which this
 * stand-in does not have.
 */
public class NativeFormDocument {

    @NonNull private final NativeDocument nativeDocument;
    private FormProvider formProvider;

    public NativeFormDocument(@NonNull NativeDocument nativeDocument) {
        this.nativeDocument = nativeDocument;
    }

    @NonNull
    public NativeDocument getNativeDocument() {
        return nativeDocument;
    }

    @NonNull
    public synchronized FormProvider getFormProvider() {
        if (formProvider == null) {
            formProvider = FormManagerFactory.create(this);
        }
        return formProvider;
    }

    /**
     * Annotations are drawn and kept by the renderer, which this stand-in does not have: it finds
     * the form's widget annotations only.
     */
    @NonNull
    public AnnotationProvider getAnnotationProvider() {
        FormProvider forms = getFormProvider();
        InternalAnnotationProvider annotations = forms instanceof InternalAnnotationProvider ? (InternalAnnotationProvider) forms : (pageIndex, objectNumber) -> null;
        return new AnnotationProvider() {
            @Override
            public Annotation getAnnotation(int pageIndex, int objectNumber) {
                return annotations.getAnnotation(pageIndex, objectNumber);
            }

            @Override
            public boolean hasUnsavedChanges() {
                return false;
            }

            @Override
            public void addOnAnnotationUpdatedListener(@NonNull ChangeListener listener) {
            }

            @Override
            public void removeOnAnnotationUpdatedListener(@NonNull ChangeListener listener) {
            }
        };
    }

    /** Saves the document's changes; this stand-in's document takes none, so there is nothing to save. */
    @NonNull
    public Single<Boolean> saveIfModifiedAsync() {
        return Single.just(false);
    }

    @NonNull
    public List<NativeDocument> getDocumentSources() {
        return Collections.singletonList(nativeDocument);
    }

    /** Digest of the byte ranges (offset, length pairs) of the given document source. */
    @NonNull
    public byte[] getHashForDocumentRange(int sourceIndex, @NonNull List<Long> byteRange, @NonNull HashAlgorithm hashAlgorithm) {
        try {
            return getDocumentSources().get(sourceIndex).getHashForRange(byteRange, NativeConverters.toNativeHashAlgorithm(hashAlgorithm));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text under the rectangles of the page, one range for each rectangle. */
    @NonNull
    public List<TextRange> getTextRanges(int pageIndex, @NonNull List<RectF> rects, boolean bestMatch) {
        List<TextRange> ranges = new ArrayList<>(rects.size());
        for (RectF rect : rects) {
            ranges.add(new TextRange(pageIndex, Collections.singletonList(rect)));
        }
        return ranges;
    }

    /** The text the ranges cover, read from the page content (pdfbox), in order. */
    @NonNull
    public String getText(@NonNull List<TextRange> ranges) {
        StringBuilder text = new StringBuilder();
        for (TextRange range : ranges) {
            for (RectF rect : range.getTextRects()) {
                text.append(nativeDocument.getTextInRect(range.getPageIndex(), rect.left, rect.top, rect.right, rect.bottom));
            }
        }
        return text.toString();
    }

    @NonNull
    public Scheduler getScheduler(int priority) {
        return Schedulers.io();
    }
}
