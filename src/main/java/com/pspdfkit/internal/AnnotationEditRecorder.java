package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the annotation edits made through the annotation editors, in the order they were made.
 */
public class AnnotationEditRecorder {

    @NonNull private final List<AnnotationEdits> edits = new ArrayList<>();

    public synchronized void record(@NonNull AnnotationEdits edit) {
        Preconditions.requireArgumentNotNull(edit, "edit");
        edits.add(edit);
    }
}
