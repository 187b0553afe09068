package com.pspdfkit.ui.drawable;

/*
 * Stand-in for the PDF kit's page overlay provider (drawables its renderer draws over pages; the
 * renderer is not rebuilt): only the type its hosts take.
 */
public abstract class DrawableProvider {
}
