package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.NativeAnnotation;
import com.pspdfkit.internal.NativeFormDocument;
import com.pspdfkit.utils.Size;

/**
 * Base of the annotations: a property set (bounds, colour, ...) on one page; once attached to a
 * document it is backed by the native annotation object.
 */
public abstract class Annotation {

    private static final int PROPERTY_PAGE_INDEX = 1;
    private static final int PROPERTY_COLOR = 13;
    private static final int PROPERTY_CONTENTS = 3;

    @NonNull protected final AnnotationProperties properties;
    @NonNull private final NativeAnnotation nativeAnnotation;
    @Nullable protected NativeFormDocument nativeFormDocument;
    /** The smallest size the annotation can be given; no minimum of its own. */
    @NonNull protected final Size minSize = new Size(0, 0);
    private final boolean attached;

    protected Annotation(@IntRange(from = 0) int pageIndex) {
        this(new AnnotationProperties(), false);
        properties.set(PROPERTY_PAGE_INDEX, pageIndex);
    }

    /**
     * @param attached whether the properties belong to an annotation of a loaded document.
     */
    protected Annotation(@NonNull AnnotationProperties properties, boolean attached) {
        this.properties = properties;
        this.attached = attached;
        this.nativeAnnotation = new NativeAnnotation(properties);
    }

    @NonNull
    public NativeAnnotation getNativeAnnotation() {
        return nativeAnnotation;
    }

    @NonNull
    public NativeAnnotation getInternal() {
        return nativeAnnotation;
    }

    /** Attaches the annotation to the document that holds it, under its object number there. */
    public void attachToDocument(@NonNull NativeFormDocument document, int objectNumber) {
        this.nativeFormDocument = document;
        nativeAnnotation.attach(document, objectNumber);
    }

    public boolean isAttached() {
        return attached && nativeAnnotation.getInternalDocument() != null;
    }

    public int getPageIndex() {
        return properties.getInt(PROPERTY_PAGE_INDEX, 0);
    }

    /** Number of the annotation's object in its document, or -1 while not attached. */
    public int getNativeObjectId() {
        return nativeAnnotation.getObjectNumber();
    }

    @NonNull
    public abstract AnnotationType getType();

    @ColorInt
    public int getColor() {
        return properties.getInt(PROPERTY_COLOR, 0);
    }

    public void setColor(@ColorInt int color) {
        properties.set(PROPERTY_COLOR, color);
    }

    /** Sets the annotation's text contents; null clears them. */
    public void setContents(@Nullable String contents) {
        properties.set(PROPERTY_CONTENTS, contents);
    }

    /** Adapts the annotation's own geometry to bounds that moved from oldBounds to newBounds. */
    public void transformBounds(@NonNull RectF oldBounds, @NonNull RectF newBounds) {
    }

    /** Checks a new bounding box before it replaces the old one; any box is accepted here. */
    public void validateBoundingBoxChange(@NonNull RectF newBoundingBox, @NonNull RectF oldBoundingBox) {
    }

    /** The smallest size the annotation can be given. */
    @NonNull
    public Size getMinSize() {
        return minSize;
    }

    /** Told that the annotation's content area moved from oldRect to newRect. */
    public void onContentRectChanged(@NonNull RectF oldRect, @NonNull RectF newRect) {
    }

    /** Whether the annotation's geometry is more than its bounding box. */
    public boolean isComplex() {
        return false;
    }

    Annotation copy() {
        throw new UnsupportedOperationException(getType() + " annotations can't be copied.");
    }
}
