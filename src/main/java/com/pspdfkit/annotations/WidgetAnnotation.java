package com.pspdfkit.annotations;

import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.AnnotationTriggerEvent;
import com.pspdfkit.forms.FormField;
import com.pspdfkit.internal.AdditionalActions;
import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.AnnotationResource;
import com.pspdfkit.internal.NativeFormDocument;
import com.pspdfkit.internal.Preconditions;

import io.reactivex.Maybe;

import java.util.Map;

/**
 * Represents a widget annotation.
 */
public class WidgetAnnotation extends LinkAnnotation {

    /**
     * 0 is the value getFontSize returns when no size has been stored, so a 0 result can mean
     * unset.
     */
    public static final float DEFAULT_FONT_SIZE = 0;

    public WidgetAnnotation(@NonNull final AnnotationProperties core, final boolean attached, @Nullable String resourceName) {
        super(core, attached);
        // A resource is attached only when a name is given; with null, no AnnotationResource is
        // set.
        if (resourceName != null) {
            getInternal().setAnnotationResource(new AnnotationResource(this, resourceName));
        }
    }

    /**
     * Creates a new widget annotation for the specified page and {@link RectF}.
     */
    public WidgetAnnotation(@IntRange(from = 0L) final int pageIndex,
            @NonNull final RectF boundingBox) {
        super(pageIndex);

        // Set the annotation bounding box.
        Preconditions.requireArgumentNotNull(boundingBox, "boundingBox");
        // Property key 9 receives the bounding box as given, after the null check.
        properties.set(9, boundingBox);
    }

    /**
     * Returns previously set {@link Action} if available for specified {@link AnnotationTriggerEvent}.
     *
     * @param triggerEvent The specific {@link AnnotationTriggerEvent} to retrieve {@link Action} for.
     * @return Any previously set {@link Action} for the specified {@link AnnotationTriggerEvent}.
     */
    @Nullable
    public Action getAdditionalAction(@NonNull final AnnotationTriggerEvent triggerEvent) {
        Preconditions.requireArgumentNotNull(triggerEvent, "triggerEvent");
        return getInternal().getAdditionalAction(triggerEvent);
    }

    /**
     * Returns additional {@link Action}s with {@link AnnotationTriggerEvent}s for this annotation.
     *
     * @return Returns a mapping of {@link AnnotationTriggerEvent}s to their {@link Action}s or {@code null} if none has been set.
     */
    @Nullable
    public Map<AnnotationTriggerEvent, Action> getAdditionalActions() {
        final AdditionalActions actions = getInternal().getAdditionalActions();
        return actions != null ? actions.getActions() : null;
    }

    /**
     * Returns the {@link FormField} associated with this annotation, if available.
     *
     * @return The {@link FormField} associated with this annotation or {@code null} if there is no
     * document for this annotation.
     */
    @Nullable
    public FormField getFormField() {
        final NativeFormDocument nativeFormDocument = this.nativeFormDocument;
        // Returns null when the annotation has no document, without asking any form provider.
        return nativeFormDocument == null ? null : nativeFormDocument.getFormProvider().getFormFieldForAnnotation(this);
    }

    /**
     * Returns an observable for the {@link FormField} associated with this annotation, if available.
     *
     * @return The observable for {@link FormField} associated with this annotation or an empty
     * {@link q} if there is no document for this annotation.
     */
    @NonNull
    public Maybe<FormField> getFormFieldAsync() {
        final NativeFormDocument nativeFormDocument = this.nativeFormDocument;
        // With no document this returns q.W() instead of querying a form provider.
        return nativeFormDocument != null ? nativeFormDocument.getFormProvider().getFormFieldForAnnotationAsync(this) : Maybe.empty();
    }

    /** Returns the annotation color. */
    @Override
    @ColorInt
    public int getColor() {
        // Color is read from property key 13 and defaults to 0 when unset.
        return properties.getInt(13, 0);
    }

    /** Sets the annotation color. */
    @Override
    public void setColor(@ColorInt final int color) {
        // The color is normalized before it is stored under key 13, so a read may differ from the
        // value passed in.
        properties.set(13, Preconditions.normalizeColor(color));
    }

    /**
     * Returns the font size.
     * Returns {@link WidgetAnnotation#DEFAULT_FONT_SIZE} if no size was set.
     *
     * @return Font size of the widget.
     */
    @FloatRange(from = 0.0)
    public float getFontSize() {
        // Font size lives under property key 1002, with the same key used by setFontSize.
        return properties.getFloat(1002, DEFAULT_FONT_SIZE);
    }

    @Deprecated
    public float getFontSizeLegacy() {
        return getFontSize();
    }

    /**
     * Sets the font size.
     *
     * @param fontSize Size used when drawing text.
     */
    public void setFontSize(float fontSize) {
        // The value is stored as given, with no range check against the getter's from = 0.0
        // annotation.
        properties.set(1002, fontSize);
    }

    /**
     * Sets the vertical alignment of drawn text.
     *
     * @param verticalAlignment Vertical alignment of text.
     */
    public void setVerticalAlignment(@NonNull final VerticalTextAlignment verticalAlignment) {
        Preconditions.requireArgumentNotNull(verticalAlignment, "verticalAlignment");
        // The alignment is stored as its ordinal in a byte, so reordering VerticalTextAlignment
        // changes what stored values mean.
        properties.set(1006, (byte) verticalAlignment.ordinal());
    }

    /**
     * Returns the vertical alignment of drawn text.
     *
     * @return Vertical alignment of text.
     */
    @NonNull
    public VerticalTextAlignment getVerticalAlignment() {
        final VerticalTextAlignment[] values = VerticalTextAlignment.values();
        // The stored byte indexes values() directly, and 0, the first constant, is used when the
        // value is unset.
        return values[properties.get(1006, Byte.class, (byte) 0).byteValue()];
    }

    /**
     * Sets the {@link Action} for the specified {@link AnnotationTriggerEvent}.
     *
     * @param triggerEvent The specific {@link AnnotationTriggerEvent} to set the {@link Action} for.
     * @param action The {@link Action} to set for the specific {@link AnnotationTriggerEvent}.
     */
    public void setAdditionalAction(@NonNull final AnnotationTriggerEvent triggerEvent, @Nullable final Action action) {
        Preconditions.requireArgumentNotNull(triggerEvent, "triggerEvent");
        // Even though action is annotated @Nullable, a null action is rejected by this check.
        Preconditions.requireArgumentNotNull(action, "action");
        getInternal().setAdditionalAction(triggerEvent, action);
    }

    @NonNull
    @Override
    public AnnotationType getType() {
        return AnnotationType.WIDGET;
    }
}
