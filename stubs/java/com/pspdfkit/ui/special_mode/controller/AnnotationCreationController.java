package com.pspdfkit.ui.special_mode.controller;

/*
 * Stand-in for the PDF kit's annotation creation controller (a mode of its renderer UI, not
 * rebuilt): only the type the kit's listeners and inspectors take.
 */
public interface AnnotationCreationController {
}
