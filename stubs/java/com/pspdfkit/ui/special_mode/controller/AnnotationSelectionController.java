package com.pspdfkit.ui.special_mode.controller;

/*
 * Stand-in for the PDF kit's annotation selection controller (a mode of its renderer UI, not
 * rebuilt): only the type the kit's selection listeners take.
 */
public interface AnnotationSelectionController {
}
