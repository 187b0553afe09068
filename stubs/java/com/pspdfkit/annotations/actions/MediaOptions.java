package com.pspdfkit.annotations.actions;

/*
 * Stand-in for the PDF kit's media playback options (its media playback is not rebuilt): only the type
 * MediaAnnotation keeps in its properties; no option is named by the project's code.
 */
public enum MediaOptions {
}
