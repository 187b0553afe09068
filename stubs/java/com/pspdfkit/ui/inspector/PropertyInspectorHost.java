package com.pspdfkit.ui.inspector;

/*
 * Stand-in for the host view of the PDF kit's property inspector (its renderer UI, not rebuilt):
 * only the type the inspectors take.
 */
public interface PropertyInspectorHost {
}
