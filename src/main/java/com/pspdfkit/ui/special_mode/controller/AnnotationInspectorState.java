package com.pspdfkit.ui.special_mode.controller;

/**
 * Reports and changes the enabled, visible and selected state of the annotation inspector view.
 */
public interface AnnotationInspectorState {

    /**
     * @param enabled whether the annotation inspector should be presented as enabled or disabled.
     */
    void setEnabled(boolean enabled);

    /**
     * Gives back the enabled state that the view currently shows.
     */
    boolean isEnabled();

    /**
     * @param visible whether the annotation inspector view should be visible.
     */
    void setVisible(boolean visible);

    boolean isVisible();

    /**
     * @param isSelected whether the annotation inspector view should be put in a selected state
     */
    void setSelected(boolean isSelected);
}
