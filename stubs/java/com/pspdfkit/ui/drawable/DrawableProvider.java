package com.pspdfkit.ui.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.document.PdfDocument;

import java.util.List;

/*
 * Stand-in for the PDF kit's page overlay provider (drawables its renderer draws over pages; the
 * renderer is not rebuilt): the type its hosts take and the members the search highlighter overrides
 * and calls; no renderer listens, so change notices go nowhere.
 */
public abstract class DrawableProvider {

    @Nullable
    public abstract List<? extends Drawable> getDrawablesForPage(@NonNull Context context, @NonNull PdfDocument document, int pageIndex);

    public void notifyDrawablesChanged() {
    }

    public void notifyDrawablesChangedForPage(int pageIndex) {
    }
}
