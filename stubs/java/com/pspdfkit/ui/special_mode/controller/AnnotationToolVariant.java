package com.pspdfkit.ui.special_mode.controller;

/*
 * Stand-in for a variant of an annotation tool of the PDF kit's creation mode (its renderer UI,
 * not rebuilt): only the type the mode handler takes.
 */
public class AnnotationToolVariant {
}
