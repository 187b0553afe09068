package com.pspdfkit.ui;

import androidx.fragment.app.Fragment;

/*
 * Stand-in for the PDF kit's document fragment (the base of its viewer, PdfFragment: the kit's
 * renderer UI, not rebuilt): only the type the mode controllers hand out; it shows no document.
 */
public abstract class DocumentFragment extends Fragment {
}
