package com.pspdfkit.forms;

import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.internal.Preconditions;

/**
 * What a new form element is to be: its type, the page and box of its widget; the builders of each element type
 * extend it and make the element once its field exists.
 */
public abstract class FormOptionBase {

    @IntRange(from = 0) private final int pageIndex;
    @NonNull private final RectF boundingBox;
    /** The element made from these options, once it is made. */
    @Nullable private FormField formElement;

    protected FormOptionBase(@NonNull Builder builder) {
        this.pageIndex = builder.pageIndex;
        this.boundingBox = builder.boundingBox;
    }

    void setFormElement(@NonNull FormField formElement) {
        this.formElement = formElement;
    }

    /** Makes the element: the widget of the field on the options' page. */
    @NonNull
    abstract FormField createFormElement(@NonNull FormElement formField, @NonNull WidgetAnnotation widgetAnnotation);

    @NonNull
    abstract FormType getFormType();

    /** The field name used when none is given, from the number of the form's fields; null when a name must be given. */
    @Nullable
    abstract String getDefaultFieldName(int formIndex);

    public abstract static class Builder {

        final int pageIndex;
        @NonNull final RectF boundingBox;

        protected Builder(@IntRange(from = 0) int pageIndex, @NonNull RectF boundingBox) {
            Preconditions.requireArgumentNotNull(boundingBox, "boundingBox");
            this.pageIndex = pageIndex;
            this.boundingBox = new RectF(boundingBox);
        }

        @NonNull
        public abstract FormOptionBase build();

        @NonNull
        protected abstract Builder self();
    }
}
