package com.pspdfkit.internal;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;

/*
 * Stand-in for the PDF kit's renderer (not available): its store of an annotation's appearance as
 * a bitmap; keeps the bitmap, renders nothing.
 */
public class BitmapAnnotationResource extends AnnotationResource {

    @NonNull private final Bitmap bitmap;

    public BitmapAnnotationResource(@NonNull Annotation annotation, @NonNull Bitmap bitmap, boolean publicResource) {
        super(annotation, "AP");
        this.bitmap = bitmap;
    }

    @NonNull
    public Bitmap getBitmap() {
        return bitmap;
    }
}
