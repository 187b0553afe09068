// Stand-in for the PDF kit's page view (one rendered page of its renderer, with the page's annotation editor): draws nothing.
package com.pspdfkit.internal;

import androidx.annotation.NonNull;

public class PageView {

    @NonNull private final PageEditor pageEditor = new PageEditor();

    @NonNull
    public PageEditor getPageEditor() {
        return pageEditor;
    }

    /** The page's annotation editing layer: it shows no annotations, so there is nothing to refresh. */
    public static class PageEditor {

        public void refresh() {
        }
    }
}
