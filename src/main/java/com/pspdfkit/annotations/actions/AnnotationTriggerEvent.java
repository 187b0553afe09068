package com.pspdfkit.annotations.actions;

/**
 * Events of a widget that can trigger an additional action.
 */
public enum AnnotationTriggerEvent {
    MOUSE_DOWN,
    MOUSE_UP,
    RECEIVE_FOCUS,
    LOOSE_FOCUS,
    FIELD_FORMAT,
    FORM_VALIDATE,
    FORM_CALCULATE,
    FORM_CHANGED
}
