package com.pspdfkit.annotations;

import android.graphics.Color;
import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.exceptions.InvalidPSPDFKitLicenseException;
import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.LicenseManager;
import com.pspdfkit.internal.Preconditions;

import java.util.List;

/**
 * Marks areas that should be blacked out or overlaid by custom text.
 * Requires license with redaction functionality.
 */
public class RedactionAnnotation extends QuadrilateralAnnotation {


    /**
     * Creates a redaction annotation.
     *
     * @param pageIndex    The page number this annotation should be placed on.
     * @param quadrilaterals List of quadrilaterals as a {@link RectF} that should be redacted.
     */
    public RedactionAnnotation(@IntRange(from = 0) int pageIndex,
                               @NonNull List<RectF> quadrilaterals) {
        super(pageIndex);
        // The license check runs after the superclass constructor because Java requires super
        // first; without a redaction license the object is never returned and no rects are set.
        if (!LicenseManager.getInstance().hasRedactionLicense()) {
            throw new InvalidPSPDFKitLicenseException("Creating RedactionAnnotations requires Redaction License.");
        }
        setRects(quadrilaterals);
    }

    /**
     * Returns the currently used color of this annotation.
     * @return the color in {@link Color} {@code int}.
     */
    @ColorInt
    @Override
    public int getColor() {
        // Overrides the inherited color so that an unset value reads as black, the default fill
        // for redacted areas.
        return properties.getInt(11, Color.BLACK);
    }

    /**
     * Returns the overlay color of this annotation.
     * @return the color in {@link Color} {@code int}.
     */
    @ColorInt
    public int getOverlayColor() {
        // When no overlay color has been stored, red is reported.
        return properties.getInt(8001, Color.RED);
    }

    /**
     * Returns the custom text overlay of this annotation.
     * @return the text or {@code null} if no custom text is set.
     */
    @Nullable
    public String getOverlayText() {
        return properties.getString(8002);
    }

    /**
     * Sets the overlay color.
     * @param overlayColor the color in {@link Color} {@code int}.
     */
    public void setOverlayColor(@ColorInt int overlayColor) {
        // The color is passed through sanitizeColor before storing, so getOverlayColor may return
        // a value different from the one given here.
        properties.set(8001, Integer.valueOf(Preconditions.normalizeColor(overlayColor)));
    }

    /**
     * Sets the custom text overlay.
     * @param overlayText the text.
     */
    public void setOverlayText(@Nullable String overlayText) {
        // Passing null clears the custom text, after which getOverlayText returns null.
        properties.set(8002, overlayText);
    }

    /**
     * If set the custom text overlay is repeated over the whole redaction area.
     * @param repeatOverlayText {@code true} to repeat, {@code false} otherwise.
     */
    public void setRepeatOverlayText(boolean repeatOverlayText) {
        properties.set(8003, Boolean.valueOf(repeatOverlayText));
    }

    /**
     * Returns if the custom text overlay is repeated.
     * @return {@code true} if the text is repeating, {@code false} if it's displayed only once.
     */
    public boolean isRepeatOverlayText() {
        // Unset means the text is drawn once.
        return properties.getBoolean(8003, false);
    }

    @NonNull
    @Override
    public final AnnotationType getType() {
        return AnnotationType.REDACT;
    }

    /**
     * Wraps existing annotation data; the same license rule applies, so loading a redaction
     * annotation without the license throws.
     */
    public RedactionAnnotation(@NonNull AnnotationProperties annotation, boolean isNew) {
        super(annotation, isNew);
        if (!LicenseManager.getInstance().hasRedactionLicense()) {
            throw new InvalidPSPDFKitLicenseException("Creating RedactionAnnotations requires Redaction License.");
        }
    }

    /**
     * Intentionally empty: any bounding box change is accepted without checks.
     */
    @Override
    public void validateBoundingBoxChange(@NonNull RectF newBoundingBox,
                                          @NonNull RectF oldBoundingBox) {

    }
}
