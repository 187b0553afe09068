package com.pspdfkit.forms;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.internal.AnnotationResource;
import com.pspdfkit.internal.BitmapAnnotationResource;
import com.pspdfkit.internal.Preconditions;

/**
 * Represents a single push button form element. Its appearance comes from the {@link AnnotationResource} of its
 * widget annotation.
 */
public class PushButtonFormElement extends AbstractPushButtonFormElement {

    /**
     * Package-private: instances are created by the form field machinery, which pairs each widget
     * annotation with its owning push button field.
     */
    PushButtonFormElement(@NonNull PushButtonFormField formField, @NonNull WidgetAnnotation annotation) {
        super(formField, annotation);
    }

    @NonNull
    @Override
    public FormType getFormType() {
        return FormType.PUSHBUTTON;
    }

    /**
     * @return The action associated with the push button form element, if any.
     */
    @Nullable
    public Action getAction() {
        return getAnnotation().getAction();
    }

    /**
     * Returns the push button form element bitmap resource.
     *
     * @return The push button form element resource if present and stored as a raster image.
     */
    @Nullable
    public Bitmap getAppearanceBitmap() {
        // Only raster resources are returned; any other resource kind, or none at all, yields
        // null.
        AnnotationResource resource = getAnnotation().getInternal().getAnnotationResource();
        if (resource instanceof BitmapAnnotationResource) {
            return ((BitmapAnnotationResource) resource).getBitmap();
        }
        return null;
    }

    @NonNull
    @Override
    public PushButtonFormField getFormField() {
        return (PushButtonFormField) super.getFormField();
    }

    /**
     * Sets the action for the push button form element.
     *
     * @param action The action to set for the push button form element. Pass <code>null</code> to remove the action.
     */
    public void setAction(@Nullable Action action) {
        getAnnotation().setAction(action);
    }

    /**
     * Sets the push button form element bitmap resource.
     *
     * @param bitmap The bitmap to set the form element resource to.
     */
    public void setAppearanceBitmap(@NonNull Bitmap bitmap) {
        Preconditions.checkNotNull(bitmap, "bitmap");

        // The resource is bound to this widget's annotation, so it must be created per element
        // rather than shared.
        BitmapAnnotationResource publicResource = new BitmapAnnotationResource(getAnnotation(), bitmap, true);
        getAnnotation().getInternal().setAnnotationResource(publicResource);
        // Pushes the new resource to the native annotation; without it the change stays only on
        // the Java side while attached.
        getAnnotation().getInternal().synchronizeToNativeObjectIfAttached();
    }

    /**
     * Used when a push button is created with an initial appearance, applying the bitmap right
     * after construction.
     */
    PushButtonFormElement(@NonNull PushButtonFormField formField, @NonNull WidgetAnnotation annotation, @NonNull Bitmap bitmap) {
        super(formField, annotation);
        setAppearanceBitmap(bitmap);
    }
}
