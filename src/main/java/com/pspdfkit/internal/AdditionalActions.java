/*
 * Holds a widget's actions per trigger event in an enum-keyed map and exposes them read-only.
 */
package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.AnnotationTriggerEvent;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The actions a widget runs on its trigger events.
 */
public class AdditionalActions {

    @NonNull private final Map<AnnotationTriggerEvent, Action> actions;

    public AdditionalActions(@NonNull Map<AnnotationTriggerEvent, Action> actions) {
        // EnumMap's copy constructor rejects an empty map that is not itself an EnumMap, hence the
        // fresh map; otherwise entries are copied, so later changes to the caller's map don't show
        // here.
        this.actions = actions.isEmpty() ? new EnumMap<>(AnnotationTriggerEvent.class) : new EnumMap<>(actions);
    }

    @NonNull
    public Map<AnnotationTriggerEvent, Action> getActions() {
        return Collections.unmodifiableMap(actions);
    }
}
