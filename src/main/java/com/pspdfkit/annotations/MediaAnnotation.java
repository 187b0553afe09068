/*
 * Base class for media annotations that keeps the playback options and the window type in the
 * property set. When no window type is stored, the rectangle-based type is used.
 */
package com.pspdfkit.annotations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.actions.MediaOptions;
import com.pspdfkit.internal.AnnotationProperties;
import com.pspdfkit.internal.Preconditions;

import java.util.EnumSet;

public abstract class MediaAnnotation extends MediaBaseAnnotation {
    private static final MediaWindowType defaultMediaWindowType = MediaWindowType.USE_ANNOTATION_RECTANGLE;

    MediaAnnotation(@NonNull AnnotationProperties properties, boolean canUseCache, @Nullable String annotationIntent) {
        super(properties, canUseCache, annotationIntent);
    }

    public EnumSet<MediaOptions> getMediaOptions() {
        EnumSet<MediaOptions> mediaOptions = this.properties.get(7001, EnumSet.class);
        if (mediaOptions == null) {
            return EnumSet.noneOf(MediaOptions.class);
        }
        // A copy is returned, so changes by the caller do not reach the stored set. When nothing
        // is stored, the result is an empty set.
        return EnumSet.copyOf(mediaOptions);
    }

    public MediaWindowType getMediaWindowType() {
        // The type is stored as its enum ordinal, so reordering MediaWindowType changes what
        // stored values mean; an ordinal outside values() throws ArrayIndexOutOfBoundsException.
        return MediaWindowType.values()[this.properties.get(7000, defaultMediaWindowType.ordinal()).intValue()];
    }

    public void setMediaOptions(@NonNull EnumSet<MediaOptions> mediaOptions) {
        Preconditions.checkNotNull(mediaOptions, "mediaOptions");
        // Unlike the getter, no copy is made here.
        this.properties.set(7001, mediaOptions);
    }

    public void setMediaWindowType(@NonNull MediaWindowType mediaWindowType) {
        Preconditions.checkNotNull(mediaWindowType, "mediaWindowType");
        this.properties.set(7000, Integer.valueOf(mediaWindowType.ordinal()));
    }
}
