// Stand-in for the PDF kit's document view (its renderer UI, not rebuilt): only what the text selection toolbar calls; it draws nothing.
package com.pspdfkit.internal.views.document;

import androidx.annotation.Nullable;

import com.pspdfkit.internal.PasteManager;

public class DocumentView {

    /** The paste manager of the shown document; no document is shown, so there is none. */
    @Nullable
    public PasteManager getPasteManager() {
        return null;
    }
}
