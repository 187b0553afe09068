// Stand-in for the PDF kit's rendition player (media playback of its renderer, not rebuilt): told the screen annotation of a rendition action, it plays nothing.
package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.ScreenAnnotation;
import com.pspdfkit.annotations.actions.RenditionAction;

import io.reactivex.functions.Consumer;

public class RenditionResultHandler implements Consumer<ScreenAnnotation> {

    public RenditionResultHandler(@NonNull ActionExecutor executor, @NonNull RenditionAction action) {
    }

    @Override
    public void accept(@NonNull ScreenAnnotation screenAnnotation) {
    }
}
