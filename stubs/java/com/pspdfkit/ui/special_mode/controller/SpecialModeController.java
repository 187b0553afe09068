package com.pspdfkit.ui.special_mode.controller;

/*
 * Stand-in for the PDF kit's special-mode controller (the interaction modes of its renderer UI,
 * not rebuilt): only the type the kit's mode helpers take.
 */
public interface SpecialModeController {
}
