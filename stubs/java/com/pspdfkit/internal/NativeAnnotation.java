package com.pspdfkit.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.AnnotationTriggerEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the PDF kit's native annotation object (the kit's core and renderer are not
 * available): keeps what the Java layer stores on it in memory.
 */
public class NativeAnnotation {

    @NonNull private final AnnotationProperties properties;
    @NonNull private final Map<String, String> additionalData = new HashMap<>();
    @NonNull private final Map<AnnotationTriggerEvent, Action> additionalActions = new EnumMap<>(AnnotationTriggerEvent.class);
    @Nullable private Action action;
    @Nullable private AnnotationResource annotationResource;
    @Nullable private NativeFormDocument internalDocument;
    private int objectNumber = -1;
    @Nullable private List<Quadrilateral> quadrilaterals;

    public NativeAnnotation(@NonNull AnnotationProperties properties) {
        this.properties = properties;
    }

    @NonNull
    public AnnotationProperties getProperties() {
        return properties;
    }

    @Nullable
    public NativeFormDocument getInternalDocument() {
        return internalDocument;
    }

    /** Attaches the annotation to its document under the object number. */
    public void attach(@NonNull NativeFormDocument document, int objectNumber) {
        this.internalDocument = document;
        this.objectNumber = objectNumber;
    }

    /** The annotation's properties are this object's own, so there is nothing to copy over. */
    public void synchronizeToNativeObjectIfAttached(boolean updateAppearance, boolean notifyListeners) {
    }

    public void synchronizeToNativeObjectIfAttached() {
        synchronizeToNativeObjectIfAttached(true, true);
    }

    @Nullable
    public synchronized List<Quadrilateral> getQuadrilaterals() {
        return quadrilaterals != null ? new ArrayList<>(quadrilaterals) : null;
    }

    public synchronized void setQuadrilaterals(@NonNull List<Quadrilateral> quadrilaterals) {
        this.quadrilaterals = new ArrayList<>(quadrilaterals);
    }

    public int getObjectNumber() {
        return objectNumber;
    }

    @Nullable
    public synchronized String getAdditionalData(@NonNull String key) {
        return additionalData.get(key);
    }

    public synchronized void setAdditionalData(@NonNull String key, @NonNull String value, boolean persist) {
        additionalData.put(key, value);
    }

    /** A copy is a new, detached annotation. */
    public void prepareForCopy() {
        internalDocument = null;
        objectNumber = -1;
    }

    @Nullable
    public Action getAction() {
        return action;
    }

    public void setAction(@Nullable Action action) {
        this.action = action;
    }

    @Nullable
    public AnnotationResource getAnnotationResource() {
        return annotationResource;
    }

    public void setAnnotationResource(@Nullable AnnotationResource annotationResource) {
        this.annotationResource = annotationResource;
    }

    @Nullable
    public synchronized Action getAdditionalAction(@NonNull AnnotationTriggerEvent event) {
        return additionalActions.get(event);
    }

    @Nullable
    public synchronized AdditionalActions getAdditionalActions() {
        return additionalActions.isEmpty() ? null : new AdditionalActions(additionalActions);
    }

    public synchronized void setAdditionalAction(@NonNull AnnotationTriggerEvent event, @NonNull Action action) {
        additionalActions.put(event, action);
    }
}
